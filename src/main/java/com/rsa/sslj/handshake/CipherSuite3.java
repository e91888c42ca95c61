/*
 * Fixed set of key-exchange-and-authentication identifiers for cipher suites, each tied to one
 * KeyExchange family. Both classes have private constructors, so the public constants are the only
 * instances and comparing them by identity is reliable. toString returns the display name given at
 * construction.
 */
package com.rsa.sslj.handshake;

public final class CipherSuite3 {
	/**
	 * Five entries map to the DIFFIE_HELLMAN family, covering the ephemeral, static and anonymous
	 * variants, while RSA has a family of its own.
	 */
	public static final CipherSuite3 DHE_DSS                 = new CipherSuite3("DHE_DSS"            , KeyExchange.DIFFIE_HELLMAN);
	public static final CipherSuite3 DHE_RSA                 = new CipherSuite3("DHE_RSA"            , KeyExchange.DIFFIE_HELLMAN);
	public static final CipherSuite3 DIFFIE_HELLMAN_DSA      = new CipherSuite3("DiffieHellman_DSA"  , KeyExchange.DIFFIE_HELLMAN);
	public static final CipherSuite3 DIFFIE_HELLMAN_RSA      = new CipherSuite3("DiffieHellman_RSA"  , KeyExchange.DIFFIE_HELLMAN);
	public static final CipherSuite3 DH_ANON                 = new CipherSuite3("DH_anon"            , KeyExchange.DIFFIE_HELLMAN);
	public static final CipherSuite3 RSA                     = new CipherSuite3("RSA"                , KeyExchange.RSA);
	
	/**
	 * All five ECDH variants (static, ephemeral and anonymous) share the ECDH family.
	 */
	public static final CipherSuite3 ECDH_ECDSA              = new CipherSuite3("ECDH_ECDSA"         , KeyExchange.ECDH);
	public static final CipherSuite3 ECDHE_ECDSA             = new CipherSuite3("ECDHE_ECDSA"        , KeyExchange.ECDH);
	public static final CipherSuite3 ECDH_RSA                = new CipherSuite3("ECDH_RSA"           , KeyExchange.ECDH);
	public static final CipherSuite3 ECDHE_RSA               = new CipherSuite3("ECDHE_RSA"          , KeyExchange.ECDH);
	public static final CipherSuite3 ECDH_ANON               = new CipherSuite3("ECDH_anon"          , KeyExchange.ECDH);
	
	public static final CipherSuite3 PSK                     = new CipherSuite3("PSK", KeyExchange.PSK);

	public static final CipherSuite3 NULL              		 = new CipherSuite3("NULL", KeyExchange.NULL);
	private String name;
	private KeyExchange keyExchange;

	private CipherSuite3(String name, KeyExchange keyExchange) {
		this.name = name;
		this.keyExchange = keyExchange;
	}
	
	public KeyExchange getKeyExchange() {
		return keyExchange;
	}
	
	/**
	 * True only for the two static Diffie-Hellman constants; DHE_DSS, DHE_RSA and DH_ANON share
	 * the family but return false.
	 */
	public boolean isStaticDiffieHellman() {
		return this == DIFFIE_HELLMAN_RSA || this == DIFFIE_HELLMAN_DSA;
	}
	
	/**
	 * True only for ECDH_RSA and ECDH_ECDSA; the ephemeral and anonymous ECDH constants return
	 * false.
	 */
	public boolean isStaticEcdh() {
		return this == ECDH_RSA || this == ECDH_ECDSA;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Key exchange families, as five constants that are compared by identity; the name is used
	 * only by toString.
	 */
	public static final class KeyExchange {
		private String name;
		
		private KeyExchange(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
		
		public static final KeyExchange RSA               = new KeyExchange("RSA");
		public static final KeyExchange DIFFIE_HELLMAN    = new KeyExchange("DiffieHellman");
		public static final KeyExchange ECDH              = new KeyExchange("ECDH");
		public static final KeyExchange PSK               = new KeyExchange("PSK");
		public static final KeyExchange NULL              = new KeyExchange("NULL");
	}
}
