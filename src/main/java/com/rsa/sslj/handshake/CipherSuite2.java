/*
 * Builds a fixed registry of TLS/SSL cipher suites and answers the questions the handshake asks
 * about them. A static initializer builds each suite, runs it through the configured
 * disabled-algorithm, key-size and ephemeral-DH-size policies, and records each suite that passes.
 * Those suites go into maps keyed by wire id and by upper-cased name, into a priority-ordered
 * master list, into FIPS lists and into one list per protocol flag. The Suite B lists are then
 * assembled from name lookups. The public static methods read these shared lists to tell which
 * suites a FIPS or Suite B mode allows and which suites a set of protocol versions permits, and to
 * convert suites to and from their two-byte wire form.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ArrayCopies;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides ability to determine, create and negotiate cipher suites.
 */
public final class CipherSuite2 implements Comparable {
	/**
	 * Integer built from the two wire bytes; equals, hashCode and the suitesByCode map all key on
	 * it, so two instances with the same bytes count as the same suite.
	 */
	private final Integer wireId; // primary key
	/**
	 * Two-byte wire form, written out by toWireBytes and returned by getIdBytes.
	 */
	private final byte[] wireBytes;
	private final String name;
	private final CipherSuite3 keyExchange;
	/**
	 * Authentication name: null for the anonymous, PSK and pseudo suites; upper-cased before it is
	 * tested against the disabled tokens.
	 */
	private final String authentication;
	private final HashAlgorithm2 macAlgorithm;
	private final boolean fipsFlag;
	private final boolean strongFlag;
	/**
	 * Bulk cipher of the suite; it supplies the key strength, key size, IV size and cipher name
	 * used by the getters and the exclusion checks.
	 */
	private final BulkCipher strength;
	private final boolean suiteBFlag;
	/**
	 * Set for every suite whose key exchange is ECDHE, ECDH or ECDH_ANON and for no other
	 * registered suite; hasSpecialSuite scans for it.
	 */
	private final boolean specialFlag;
	/**
	 * Ordering key for compareTo, where larger values sort first; the registrations below use
	 * distinct values from 99 down to 2, and the two pseudo suites use 0.
	 */
	private final int priority;
	/**
	 * Bit set of the protocol flags below; the constructor puts the suite in the flag list of each
	 * bit it carries, and getMinimumLevel reads the same bits.
	 */
	private final int flags;

	/**
	 * Each bit selects one protocol version in getSuitesForLevels and getMinimumLevel: flagOne is
	 * SSL_V3, flagTwo TLS_V1, flagFour TLS_V1_1 and flagEight TLS_V1_2. Registrations combine them
	 * with +, which equals bitwise OR because the values are distinct powers of two.
	 */
	private static final int flagOne = 1;
	private static final int flagTwo = 2;
	private static final int flagFour = 4;
	private static final int flagEight = 8;
	/**
	 * Initial capacity only; the collections grow past it as needed.
	 */
	private static final int DEFAULT_CAPACITY = 100;

	// map of CS's keyed by their binary identifier
	private static final Map suitesByCode;

	// maps CS's keyed by name
	private static final Map suitesByName;

	// list of all registered CS's ordered by priority
	private static final List allSuites;

	// list of CS's registered with the suite B flag
	private static final List suiteBOnlySuites;

	/**
	 * Suites registered with fipsAppendix true. Outside preferred Suite B mode, getSupportedSuites
	 * intersects its result with this list, so a suite missing here is never reported as supported
	 * there.
	 */
	private static final List fipsSuites;

	// suites with flagOne set
	private static final List flagOneSuites = new ArrayList(DEFAULT_CAPACITY);

	// suites with flagTwo set
	private static final List flagTwoSuites = new ArrayList(DEFAULT_CAPACITY);

	// suites with flagFour set
	private static final List flagFourSuites = new ArrayList(DEFAULT_CAPACITY);

	// suites with flagEight set
	private static final List flagEightSuites = new ArrayList(DEFAULT_CAPACITY);

	// rows of key sizes, columns indexed by KeySizeColumn
	// (NIST SP 800-57 part 1, table 2: comparable strengths)
	private static final int[][] keySizeTable = {
			{80, 1024, 1024, 160},
			{112, 2048, 2048, 224},
			{128, 3072, 3072, 256},
			{192, 7680, 7680, 384},
			{256, 15360, 15360, 512}};

	/**
	 * Disabled-algorithm tokens, read once from the security properties. isExcluded upper-cases
	 * each suite attribute before calling contains, so each match is exact against the tokens as
	 * stored.
	 */
	private static final List disabledTokens;

	// key size constraints that each suite is checked against
	private static final List keySizeRules;

	// size limits checked by isAnonExcluded
	private static final SslSecurityProperties.EphemeralDhSize anonConstraint;

	// null cipher suite
	public static final CipherSuite2 NULL_SUITE;

	// special cipher suite used for renegotiation protection payload
	public static final CipherSuite2 RENEGO_PROTECTION_SUITE;

	// list of CS's registered with the strong flag
	public static final List strongSuites;

	/**
	 * Suites registered with fipsAllowed true; getAllowedSuites returns this list in FIPS mode
	 * when no Suite B level applies.
	 */
	private static final List fipsAllowedSuites;

	// lists of CS's for each Suite B mode
	private static final List strict192And128Suites;
	private static final List strict128And192Suites;
	private static final List suiteB128And192Suites;
	private static final List suiteB192And128Suites;
	private static final List suiteB128Suites;
	private static final List suiteB192Suites;
	private static final List strictSuiteB128Suites;
	private static final List strictSuiteB192Suites;
	/**
	 * Each non-strict list starts with the Suite B suites of its level and then holds every other
	 * registered suite in priority order; all are filled at the end of the static initializer.
	 */
	private static final List nonStrict192And128Suites;
	private static final List nonStrict128And192Suites;
	private static final List nonStrict128Suites;
	private static final List nonStrict192Suites;
	/**
	 * One-suite lists, read only by the membership tests isEcdsaAes128Cbc and isEcdsaAes256Cbc.
	 */
	private static final List ecdsaAes128CbcSuites;
	private static final List ecdsaAes256CbcSuites;

	/**
	 * Algorithm names that key-size rules can name; valueOf maps a rule's algorithm string to one
	 * of these and throws IllegalArgumentException for any other string.
	 */
	private enum KeyAlgorithm {DSA, DH, RSA, EC}

	/**
	 * Column positions in keySizeTable, read through ordinal(), so the declaration order must
	 * match the table's column order.
	 */
	private enum KeySizeColumn {STRENGTH, FFC, IFC, ECC}

	/**
	 * Creates a cipher suite and adds it to the flag lists unless it is excluded.
	 *
	 * @param flags     bit set of the protocol flags of the suite
	 * @param priority  priority of the CS(highest==first)
	 * @param wireBytes wire format of CS as a two byte array
	 * @param name      name of the suite
	 * @param kE        key exchange
	 * @param auth      authentication mechanism, or null
	 * @param str       bulk cipher
	 * @param ha        MAC algorithm
	 * @param fips      value of the fips flag
	 * @param strong    value of the strong flag
	 * @param suiteB    value of the suite B flag
	 * @param special   value of the special flag
	 */
	private CipherSuite2(final int flags, final int priority, final byte[] wireBytes, final String name,
						 final CipherSuite3 kE, final String auth, final BulkCipher str, final HashAlgorithm2 ha,
						 final boolean fips, final boolean strong, final boolean suiteB, final boolean special) {

		// Every field is set before the exclusion checks below, because those checks read the
		// suite through its own getters.
		this.flags = flags;
		this.priority = priority;
		// getById converts incoming bytes the same way, so a lookup with these two bytes finds
		// this suite.
		this.wireId = ByteUtil.toInteger(wireBytes);
		this.wireBytes = ArrayCopies.copy(wireBytes);
		this.name = name;
		keyExchange = kE;
		authentication = auth;
		macAlgorithm = ha;
		fipsFlag = fips;
		strongFlag = strong;
		strength = str;
		suiteBFlag = suiteB;
		specialFlag = special;

		// RSA suites with an MD5 MAC depend on the security property
		if (macAlgorithm == HashAlgorithm2.MD5 && keyExchange == CipherSuite3.RSA
				&& !SslSecurityProperties.isRsaMd5SignatureEnabled()) {
			// A rejected suite is still fully built but joins no flag list; register repeats the
			// same checks, so the suite also stays out of the maps and the master list.
			return;
		}

		// isExcluded reads disabledTokens and keySizeRules, and isAnonExcluded reads
		// anonConstraint, so these statics must be set before the first constructor call, as the
		// static initializer does.
		if (isExcluded(this)) {
			return;
		}

		if (isAnonExcluded(this)) {
			return;
		}

		// contains compares by wireId, so a second suite with the same wire bytes under another
		// name adds no duplicate entry.
		if (((flags & flagOne) != 0) && !flagOneSuites.contains(this)) {
			flagOneSuites.add(this);
		}

		if (((flags & flagTwo) != 0) && !flagTwoSuites.contains(this)) {
			flagTwoSuites.add(this);
		}

		if (((flags & flagFour) != 0) && !flagFourSuites.contains(this)) {
			flagFourSuites.add(this);
		}

		if (((flags & flagEight) != 0) && !flagEightSuites.contains(this)) {
			flagEightSuites.add(this);
		}
	}

	// static initializer
	static {
		// The maps, master list and policy values are set first, since every constructor call
		// below reads the policy values. The four flag lists are set at their declarations, which
		// run before this block because of their textual order.
		suitesByCode = new HashMap(DEFAULT_CAPACITY);
		suitesByName = new HashMap(DEFAULT_CAPACITY);
		allSuites = new ArrayList(DEFAULT_CAPACITY);
		fipsSuites = new ArrayList(DEFAULT_CAPACITY / 2);
		disabledTokens = SslSecurityProperties.getDisabledAlgorithms();
		keySizeRules = SslSecurityProperties.getDisabledKeySizeConstraints();
		anonConstraint = SslSecurityProperties.getEphemeralDhParams();

		// pseudo cipher suites
		NULL_SUITE = new CipherSuite2(0, 0, new byte[]{(byte) 0x00, (byte) 0x00}, "SSL_NULL_WITH_NULL_NULL",
				CipherSuite3.NULL, null, BulkCipher.NULL_CIPHER, HashAlgorithm2.NONE, false, false, false, false);

		// Both pseudo suites have flags 0, so the constructor adds them to no flag list and
		// getSuitesForLevels never returns them.
		RENEGO_PROTECTION_SUITE = new CipherSuite2(0, 0, new byte[]{(byte) 0x00, (byte) 0xff}, "TLS_RENEGO_PROTECTION_REQUEST",
				CipherSuite3.NULL, null, BulkCipher.NULL_CIPHER, HashAlgorithm2.NONE, false, false, false, false);

		// These lists must exist before the first register call, which appends to strongSuites,
		// suiteBOnlySuites and fipsAllowedSuites.
		strongSuites = new ArrayList(20);
		suiteBOnlySuites = new ArrayList(20);
		fipsAllowedSuites = new ArrayList();
		strict192And128Suites = new ArrayList();
		strict128And192Suites = new ArrayList();
		suiteB128And192Suites = new ArrayList();
		suiteB192And128Suites = new ArrayList();
		suiteB128Suites = new ArrayList();
		suiteB192Suites = new ArrayList();
		strictSuiteB128Suites = new ArrayList();
		strictSuiteB192Suites = new ArrayList();
		nonStrict192And128Suites = new ArrayList();
		nonStrict128And192Suites = new ArrayList();
		nonStrict128Suites = new ArrayList();
		nonStrict192Suites = new ArrayList();
		ecdsaAes128CbcSuites = new ArrayList();
		ecdsaAes256CbcSuites = new ArrayList();

		// Registration order fixes the order of allSuites and fipsAllowedSuites. Priorities fall
		// from 99 here, so that order agrees with compareTo. The last two register arguments are
		// fipsAllowed and then fipsAppendix.
		register(new CipherSuite2(flagEight, 99, new byte[]{(byte) 0xc0, (byte) 0x2f}, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, true, false, true, true), true, true);


		register(new CipherSuite2(flagEight, 98, new byte[]{(byte) 0xc0, (byte) 0x2b}, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, true, false, true, true), true, true);


		register(new CipherSuite2(flagEight, 97, new byte[]{(byte) 0xc0, (byte) 0x30}, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, true, false, true, true), true, true);


		register(new CipherSuite2(flagEight, 96, new byte[]{(byte) 0xc0, (byte) 0x2c}, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, true, false, true, true), true, true);


		register(new CipherSuite2(flagEight, 95, new byte[]{(byte) 0xc0, (byte) 0x27}, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, true, false, false, true), true, true);


		register(new CipherSuite2(flagEight, 94, new byte[]{(byte) 0xc0, (byte) 0x23}, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, true, false, false, true), true, true);


		register(new CipherSuite2(flagEight, 93, new byte[]{(byte) 0xc0, (byte) 0x28}, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA384, true, false, false, true), true, true);


		register(new CipherSuite2(flagEight, 92, new byte[]{(byte) 0xc0, (byte) 0x24}, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA384, true, false, false, true), true, true);


		// Flags two, four and eight make this suite available from TLS_V1 through TLS_V1_2, but
		// not under SSL_V3.
		register(new CipherSuite2(flagTwo + flagFour + flagEight, 91, new byte[]{(byte) 0xc0, (byte) 0x13},
				"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, true,
				false, false, true), true, true);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 90, new byte[]{(byte) 0xc0, (byte) 0x09},
				"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, true,
				false, false, true), true, true);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 89, new byte[]{(byte) 0xc0, (byte) 0x14},
				"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, true,
				false, false, true), true, true);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 88, new byte[]{(byte) 0xc0, (byte) 0x0a},
				"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", CipherSuite3.ECDHE_ECDSA, "", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, true,
				false, false, true), true, true);


		register(new CipherSuite2(flagEight, 87, new byte[]{(byte) 0x00, (byte) 0x9e}, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, true, false, true, false), true, true);


		register(new CipherSuite2(flagEight, 86, new byte[]{(byte) 0x00, (byte) 0xa2}, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, true, false, true, false), true, true);


		register(new CipherSuite2(flagEight, 85, new byte[]{(byte) 0x00, (byte) 0x9f}, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, true, false, true, false), true, true);


		register(new CipherSuite2(flagEight, 84, new byte[]{(byte) 0x00, (byte) 0xa3}, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, true, false, true, false), true, true);

		register(new CipherSuite2(flagEight, 83, new byte[]{(byte) 0x00, (byte) 0x67}, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, true, false, false, false), true, true);


		register(new CipherSuite2(flagEight, 82, new byte[]{(byte) 0x00, (byte) 0x40}, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, true, false, false, false), true, true);


		register(new CipherSuite2(flagEight, 81, new byte[]{(byte) 0x00, (byte) 0x6b}, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, true, false, false, false), true, true);


		register(new CipherSuite2(flagEight, 80, new byte[]{(byte) 0x00, (byte) 0x6a}, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, true, false, false, false), true, true);

		// All four flags are set, so the suite appears in every protocol's flag list.
		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 79, new byte[]{(byte) 0x00, (byte) 0x33},
				"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, true,
				false, false, false), true, true);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 78, new byte[]{(byte) 0x00, (byte) 0x32},
				"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, true,
				false, false, false), true, true);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 77, new byte[]{(byte) 0x00, (byte) 0x39},
				"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", CipherSuite3.DHE_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, true,
				false, false, false), true, true);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 76, new byte[]{(byte) 0x00, (byte) 0x38},
				"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", CipherSuite3.DHE_DSS, "DSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, true,
				false, false, false), true, true);


		register(new CipherSuite2(flagEight, 75, new byte[]{(byte) 0x00, (byte) 0x9c}, "TLS_RSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, false, true, false), true, true);


		register(new CipherSuite2(flagEight, 74, new byte[]{(byte) 0x00, (byte) 0x9d}, "TLS_RSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, false, true, false), true, true);


		register(new CipherSuite2(flagEight, 73, new byte[]{(byte) 0x00, (byte) 0x3c}, "TLS_RSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, true);


		register(new CipherSuite2(flagEight, 72, new byte[]{(byte) 0x00, (byte) 0x3d}, "TLS_RSA_WITH_AES_256_CBC_SHA256",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, true);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 71, new byte[]{(byte) 0x00, (byte) 0x2f}, "TLS_RSA_WITH_AES_128_CBC_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, true);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 70, new byte[]{(byte) 0x00, (byte) 0x35}, "TLS_RSA_WITH_AES_256_CBC_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, true);


		// From here to the end, every registration passes fipsAppendix false, so none of the later
		// suites enters fipsSuites.
		register(new CipherSuite2(flagEight, 69, new byte[]{(byte) 0xc0, (byte) 0x31}, "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, false, true, true), true, false);


		register(new CipherSuite2(flagEight, 68, new byte[]{(byte) 0xc0, (byte) 0x2d}, "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, false, true, true), true, false);


		register(new CipherSuite2(flagEight, 67, new byte[]{(byte) 0xc0, (byte) 0x32}, "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, false, true, true), true, false);


		register(new CipherSuite2(flagEight, 66, new byte[]{(byte) 0xc0, (byte) 0x2e}, "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, false, true, true), true, false);


		register(new CipherSuite2(flagEight, 65, new byte[]{(byte) 0xc0, (byte) 0x29}, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, false, false, true), true, false);


		register(new CipherSuite2(flagEight, 64, new byte[]{(byte) 0xc0, (byte) 0x25}, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, false, false, true), true, false);


		register(new CipherSuite2(flagEight, 63, new byte[]{(byte) 0xc0, (byte) 0x2a}, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA384, false, false, false, true), true, false);


		register(new CipherSuite2(flagEight, 62, new byte[]{(byte) 0xc0, (byte) 0x26}, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA384, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 61, new byte[]{(byte) 0xc0, (byte) 0x0e}, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 60, new byte[]{(byte) 0xc0, (byte) 0x04}, "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 59, new byte[]{(byte) 0xc0, (byte) 0x0f}, "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 58, new byte[]{(byte) 0xc0, (byte) 0x05}, "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);

		register(new CipherSuite2(flagEight, 57, new byte[]{(byte) 0x00, (byte) 0xa0}, "TLS_DH_RSA_WITH_AES_128_GCM_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, false, true, false), true, false);


		register(new CipherSuite2(flagEight, 56, new byte[]{(byte) 0x00, (byte) 0xa4}, "TLS_DH_DSS_WITH_AES_128_GCM_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, false, true, false), true, false);


		register(new CipherSuite2(flagEight, 55, new byte[]{(byte) 0x00, (byte) 0xa1}, "TLS_DH_RSA_WITH_AES_256_GCM_SHA384",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, false, true, false), true, false);


		register(new CipherSuite2(flagEight, 54, new byte[]{(byte) 0x00, (byte) 0xa5}, "TLS_DH_DSS_WITH_AES_256_GCM_SHA384",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, false, true, false), true, false);

		register(new CipherSuite2(flagEight, 53, new byte[]{(byte) 0x00, (byte) 0x3f}, "TLS_DH_RSA_WITH_AES_128_CBC_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, false);


		register(new CipherSuite2(flagEight, 52, new byte[]{(byte) 0x00, (byte) 0x3e}, "TLS_DH_DSS_WITH_AES_128_CBC_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, false);


		register(new CipherSuite2(flagEight, 51, new byte[]{(byte) 0x00, (byte) 0x69}, "TLS_DH_RSA_WITH_AES_256_CBC_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, false);


		register(new CipherSuite2(flagEight, 50, new byte[]{(byte) 0x00, (byte) 0x68}, "TLS_DH_DSS_WITH_AES_256_CBC_SHA256",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 49, new byte[]{(byte) 0x00, (byte) 0x31}, "TLS_DH_RSA_WITH_AES_128_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 48, new byte[]{(byte) 0x00, (byte) 0x30}, "TLS_DH_DSS_WITH_AES_128_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 47, new byte[]{(byte) 0x00, (byte) 0x37}, "TLS_DH_RSA_WITH_AES_256_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 46, new byte[]{(byte) 0x00, (byte) 0x36}, "TLS_DH_DSS_WITH_AES_256_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);

		register(new CipherSuite2(flagTwo + flagFour + flagEight, 45, new byte[]{(byte) 0xc0, (byte) 0x12}, "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, true, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 44, new byte[]{(byte) 0xc0, (byte) 0x08}, "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, true, false, false, true), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 43, new byte[]{(byte) 0x00, (byte) 0x16}, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, true, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 42, new byte[]{(byte) 0x00, (byte) 0x13}, "",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, true, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 41, new byte[]{(byte) 0x00, (byte) 0x0a}, "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 40, new byte[]{(byte) 0xc0, (byte) 0x0d}, "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 39, new byte[]{(byte) 0xc0, (byte) 0x03}, "",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 38, new byte[]{(byte) 0x00, (byte) 0x10}, "SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 37, new byte[]{(byte) 0x00, (byte) 0x0d}, "",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), true, false);

		// DES suites pass false for both FIPS arguments and carry only flagOne and flagTwo, so
		// only SSL_V3 and TLS_V1 can use them.
		register(new CipherSuite2(flagOne + flagTwo, 36, new byte[]{(byte) 0x00, (byte) 0x15}, "SSL_DHE_RSA_WITH_DES_CBC_SHA",
				CipherSuite3.DHE_RSA, "RSA", BulkCipher.DES_CBC, HashAlgorithm2.SHA1, true, false, false, false), false, false);


		register(new CipherSuite2(flagOne + flagTwo, 35, new byte[]{(byte) 0x00, (byte) 0x12}, "SSL_DHE_DSS_WITH_DES_CBC_SHA",
				CipherSuite3.DHE_DSS, "DSA", BulkCipher.DES_CBC, HashAlgorithm2.SHA1, true, false, false, false), false, false);


		register(new CipherSuite2(flagOne + flagTwo, 34, new byte[]{(byte) 0x00, (byte) 0x09}, "SSL_RSA_WITH_DES_CBC_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), false, false);

		register(new CipherSuite2(flagOne + flagTwo, 33, new byte[]{(byte) 0x00, (byte) 0x0f}, "SSL_DH_RSA_WITH_DES_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_RSA, "RSA", BulkCipher.DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), false, false);


		register(new CipherSuite2(flagOne + flagTwo, 32, new byte[]{(byte) 0x00, (byte) 0x0c}, "SSL_DH_DSS_WITH_DES_CBC_SHA",
				CipherSuite3.DIFFIE_HELLMAN_DSA, "DSA", BulkCipher.DES_CBC, HashAlgorithm2.SHA1, false, false, false, false), false, false);

		// The anonymous and PSK suites are the only ones registered with the strong flag true, so
		// findFirstSupported skips them when clientHasNonStrong is set. The anonymous ones also
		// face the ANON token test in isExcluded.
		register(new CipherSuite2(flagTwo + flagFour + flagEight, 31, new byte[]{(byte) 0xc0, (byte) 0x18}, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
				CipherSuite3.ECDH_ANON, null, BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, true, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 30, new byte[]{(byte) 0xc0, (byte) 0x19}, "TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
				CipherSuite3.ECDH_ANON, null, BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, true, false, true), true, false);


		register(new CipherSuite2(flagEight, 29, new byte[]{(byte) 0x00, (byte) 0xa6}, "TLS_DH_anon_WITH_AES_128_GCM_SHA256",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, true, true, false), true, false);


		register(new CipherSuite2(flagEight, 28, new byte[]{(byte) 0x00, (byte) 0xa7}, "TLS_DH_anon_WITH_AES_256_GCM_SHA384",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, true, true, false), true, false);

		register(new CipherSuite2(flagEight, 27, new byte[]{(byte) 0x00, (byte) 0x6c}, "TLS_DH_anon_WITH_AES_128_CBC_SHA256",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_128_CBC, HashAlgorithm2.SHA256, false, true, false, false), true, false);


		register(new CipherSuite2(flagEight, 26, new byte[]{(byte) 0x00, (byte) 0x6d}, "TLS_DH_anon_WITH_AES_256_CBC_SHA256",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_256_CBC, HashAlgorithm2.SHA256, false, true, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 25, new byte[]{(byte) 0x00, (byte) 0x34}, "TLS_DH_anon_WITH_AES_128_CBC_SHA",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_128_CBC, HashAlgorithm2.SHA1, false, true, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 24, new byte[]{(byte) 0x00, (byte) 0x3a}, "TLS_DH_anon_WITH_AES_256_CBC_SHA",
				CipherSuite3.DH_ANON, null, BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, true, false, false), true, false);

		register(new CipherSuite2(flagEight, 23, new byte[]{(byte) 0x00, (byte) 0xa8}, "TLS_PSK_WITH_AES_128_GCM_SHA256",
				CipherSuite3.PSK, null, BulkCipher.AES_128_GCM, HashAlgorithm2.SHA256, false, true, true, false), true, false);


		register(new CipherSuite2(flagEight, 22, new byte[]{(byte) 0x00, (byte) 0xa9}, "TLS_PSK_WITH_AES_256_GCM_SHA384",
				CipherSuite3.PSK, null, BulkCipher.AES_256_GCM, HashAlgorithm2.SHA384, false, true, true, false), true, false);

		register(new CipherSuite2(flagTwo + flagFour + flagEight, 21, new byte[]{(byte) 0x00, (byte) 0x8d}, "TLS_PSK_WITH_AES_256_CBC_SHA",
				CipherSuite3.PSK, null, BulkCipher.AES_256_CBC, HashAlgorithm2.SHA1, false, true, false, false), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 20, new byte[]{(byte) 0xc0, (byte) 0x17}, "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.ECDH_ANON, null, BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, true, false, true), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 19, new byte[]{(byte) 0x00, (byte) 0x1b}, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
				CipherSuite3.DH_ANON, null, BulkCipher.TRIPLE_DES_CBC, HashAlgorithm2.SHA1, false, true, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo, 18, new byte[]{(byte) 0x00, (byte) 0x1a}, "SSL_DH_anon_WITH_DES_CBC_SHA",
				CipherSuite3.DH_ANON, null, BulkCipher.DES_CBC, HashAlgorithm2.SHA1, false, true, false, false), false, false);


		// The RC4 elliptic-curve suites carry flagTwo alone, so they are listed for TLS_V1 only.
		register(new CipherSuite2(flagTwo, 17, new byte[]{(byte) 0xc0, (byte) 0x11}, "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.RC4_128, HashAlgorithm2.SHA1, true, false, false, true), false, false);


		register(new CipherSuite2(flagTwo, 16, new byte[]{(byte) 0xc0, (byte) 0x07}, "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.RC4_128, HashAlgorithm2.SHA1, true, false, false, true), false, false);


		register(new CipherSuite2(flagOne + flagTwo, 15, new byte[]{(byte) 0x00, (byte) 0x05}, "SSL_RSA_WITH_RC4_128_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.RC4_128, HashAlgorithm2.SHA1, false, false, false, false), false, false);


		// An MD5 MAC with RSA key exchange makes this suite depend on the RSA-MD5 property check
		// in both the constructor and register.
		register(new CipherSuite2(flagOne + flagTwo, 14, new byte[]{(byte) 0x00, (byte) 0x04}, "SSL_RSA_WITH_RC4_128_MD5",
				CipherSuite3.RSA, "RSA", BulkCipher.RC4_128, HashAlgorithm2.MD5, false, false, false, false), false, false);


		register(new CipherSuite2(flagTwo, 13, new byte[]{(byte) 0xc0, (byte) 0x0c}, "TLS_ECDH_RSA_WITH_RC4_128_SHA",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.RC4_128, HashAlgorithm2.SHA1, false, false, false, true), false, false);


		register(new CipherSuite2(flagTwo, 12, new byte[]{(byte) 0xc0, (byte) 0x02}, "",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.RC4_128, HashAlgorithm2.SHA1, false, false, false, true), false, false);


		register(new CipherSuite2(flagTwo, 11, new byte[]{(byte) 0xc0, (byte) 0x16}, "TLS_ECDH_anon_WITH_RC4_128_SHA",
				CipherSuite3.ECDH_ANON, null, BulkCipher.RC4_128, HashAlgorithm2.SHA1, false, true, false, true), false, false);


		register(new CipherSuite2(flagOne + flagTwo, 10, new byte[]{(byte) 0x00, (byte) 0x18}, "SSL_DH_anon_WITH_RC4_128_MD5",
				CipherSuite3.DH_ANON, null, BulkCipher.RC4_128, HashAlgorithm2.MD5, false, true, false, false), false, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 9, new byte[]{(byte) 0xc0, (byte) 0x10}, "TLS_ECDHE_RSA_WITH_NULL_SHA",
				CipherSuite3.ECDHE_RSA, "RSA", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, true, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 8, new byte[]{(byte) 0xc0, (byte) 0x06}, "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
				CipherSuite3.ECDHE_ECDSA, "", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, true, false, false, true), true, false);


		// flagEight alone, so isTls12Only returns true for this suite.
		register(new CipherSuite2(flagEight, 7, new byte[]{(byte) 0x00, (byte) 0x3b}, "TLS_RSA_WITH_NULL_SHA256",
				CipherSuite3.RSA, "RSA", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA256, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour + flagEight, 6, new byte[]{(byte) 0x00, (byte) 0x02}, "SSL_RSA_WITH_NULL_SHA",
				CipherSuite3.RSA, "RSA", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, false, false, false, false), true, false);


		register(new CipherSuite2(flagOne + flagTwo + flagFour, 5, new byte[]{(byte) 0x00, (byte) 0x01}, "SSL_RSA_WITH_NULL_MD5",
				CipherSuite3.RSA, "RSA", BulkCipher.NULL_CIPHER, HashAlgorithm2.MD5, false, false, false, false), false, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 4, new byte[]{(byte) 0xc0, (byte) 0x0b}, "TLS_ECDH_RSA_WITH_NULL_SHA",
				CipherSuite3.ECDH_RSA, "RSA", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 3, new byte[]{(byte) 0xc0, (byte) 0x01}, "TLS_ECDH_ECDSA_WITH_NULL_SHA",
				CipherSuite3.ECDH_ECDSA, "", BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, false, false, false, true), true, false);


		register(new CipherSuite2(flagTwo + flagFour + flagEight, 2, new byte[]{(byte) 0xc0, (byte) 0x15}, "TLS_ECDH_anon_WITH_NULL_SHA",
				CipherSuite3.ECDH_ANON, null, BulkCipher.NULL_CIPHER, HashAlgorithm2.SHA1, false, true, false, true), true, false);

		// Unless excluded, the pseudo suites enter the maps and allSuites like any other suite,
		// but they join no flag list and no FIPS list.
		register(NULL_SUITE, false, false);


		register(RENEGO_PROTECTION_SUITE, false, false);

		// Lookups by name work only after the registrations above. getByName returns null for a
		// suite the policy excluded, so the Suite B lists below can then hold null entries, which
		// findFirstSupported, toWireBytes and hasSpecialSuite skip.
		final CipherSuite2 tls192ecdsa384gcm = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
		final CipherSuite2 tls192ecdsa384cbc = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");

		final CipherSuite2 tls128ecdsa256gcm = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
		final CipherSuite2 tls128ecdsa256cbc = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");

		final CipherSuite2 ten256ecdsacbc = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");

		final CipherSuite2 ten128ecdsacbc = CipherSuite2.getByName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");

		ecdsaAes256CbcSuites.add(ten256ecdsacbc);

		ecdsaAes128CbcSuites.add(ten128ecdsacbc);

		// The strict combined lists hold the four TLS 1.2 ECDHE_ECDSA suites, with the pair for
		// the first-named level first; validateSuiteB compares them element by element.
		final CipherSuite2[] strict192and128 = {tls192ecdsa384gcm, tls192ecdsa384cbc, tls128ecdsa256gcm, tls128ecdsa256cbc};
		strict192And128Suites.addAll(Arrays.asList(strict192and128));

		final CipherSuite2[] strict128and192 = {tls128ecdsa256gcm, tls128ecdsa256cbc, tls192ecdsa384gcm, tls192ecdsa384cbc};
		strict128And192Suites.addAll(Arrays.asList(strict128and192));

		final CipherSuite2[] strictSuiteB128 = {tls128ecdsa256gcm, tls128ecdsa256cbc};
		strictSuiteB128Suites.addAll(Arrays.asList(strictSuiteB128));

		final CipherSuite2[] strictSuiteB192 = {tls192ecdsa384gcm, tls192ecdsa384cbc};
		strictSuiteB192Suites.addAll(Arrays.asList(strictSuiteB192));

		// Non-strict lists add each level's SHA-1 CBC suite after its two SHA-2 suites, giving six
		// entries for combined levels and three for single ones, which matches the lengths used by
		// validateSuiteB.
		final CipherSuite2[] suiteB128And192 = {tls128ecdsa256gcm, tls128ecdsa256cbc, ten128ecdsacbc, tls192ecdsa384gcm, tls192ecdsa384cbc, ten256ecdsacbc};
		suiteB128And192Suites.addAll(Arrays.asList(suiteB128And192));

		final CipherSuite2[] suiteB192And128 = {tls192ecdsa384gcm, tls192ecdsa384cbc, ten256ecdsacbc, tls128ecdsa256gcm, tls128ecdsa256cbc, ten128ecdsacbc};
		suiteB192And128Suites.addAll(Arrays.asList(suiteB192And128));

		final CipherSuite2[] suiteB128 = {tls128ecdsa256gcm, tls128ecdsa256cbc, ten128ecdsacbc};
		suiteB128Suites.addAll(Arrays.asList(suiteB128));

		final CipherSuite2[] suiteB192 = {tls192ecdsa384gcm, tls192ecdsa384cbc, ten256ecdsacbc};
		suiteB192Suites.addAll(Arrays.asList(suiteB192));

		// non-strict lists put the suite B suites first, followed by all other suites
		final List strict128List = new ArrayList(allSuites);
		// Worked example: nonStrict128Suites becomes the three 128-level suites followed by
		// allSuites without those three, still in registration order; removeAll compares by
		// wireId.
		nonStrict128Suites.addAll(suiteB128Suites);
		strict128List.removeAll(suiteB128Suites);
		nonStrict128Suites.addAll(strict128List);

		final List strict192List = new ArrayList(allSuites);
		// The 192 variant removes the three 192-level suites from the copy and appends what is
		// left after them.
		strict192List.removeAll(suiteB192Suites);
		nonStrict192Suites.addAll(suiteB192Suites);
		nonStrict192Suites.addAll(strict192List);

		// strict192And128List is allSuites without all six Suite B suites; both combined
		// non-strict lists share this tail and differ only in which level's suites come first.
		final List strict192And128List = new ArrayList(strict192List);
		strict192And128List.removeAll(suiteB128Suites);

		nonStrict192And128Suites.addAll(suiteB192And128Suites);
		nonStrict192And128Suites.addAll(strict192And128List);

		nonStrict128And192Suites.addAll(suiteB128And192Suites);
		nonStrict128And192Suites.addAll(strict192And128List);
	}

	/**
	 * Static method to register CipherSuite into aggregate list.
	 * It verifies that a same cipher suite does not get re-registered.
	 */
	private static void register(final CipherSuite2 suite, final boolean fipsAllowed, final boolean fipsAppendix) {
		// Repeats the constructor's checks so that an excluded suite is neither mapped nor listed;
		// this MD5 test compares MAC names where the constructor compares enum constants.
		if (suite.getMacName().equals(HashAlgorithm2.MD5.getName()) && suite.getKeyExchange() == CipherSuite3.RSA
				&& !SslSecurityProperties.isRsaMd5SignatureEnabled()) {
			return;
		}
		if (isExcluded(suite)) {
			return;
		}
		if (isAnonExcluded(suite)) {
			return;
		}

		// get the cipher suite if it exists
		final CipherSuite2 existing = (CipherSuite2) suitesByCode.get(suite.wireId);

		// if it exists, only map the new name to the existing suite
		if (existing != null) {
			// A later suite whose wire id is already present only adds its upper-cased name as an
			// alias for the first suite, and the later instance itself goes into no list.
			suitesByName.put(suite.name.toUpperCase(), existing);
			return;
		}
		// it was not found, safe to put it here
		suitesByName.put(suite.name.toUpperCase(), suite);
		// The name key is upper-cased, as getByName upper-cases its argument, so lookups ignore
		// letter case.
		suitesByCode.put(suite.wireId, suite);
		// fipsAppendix feeds fipsSuites and fipsAllowed feeds fipsAllowedSuites; the two settings
		// are independent.
		if (fipsAppendix) fipsSuites.add(suite);
		if (fipsAllowed) fipsAllowedSuites.add(suite);
		allSuites.add(suite);

		// The strong and Suite B lists are filled only once the suite is known to be new, so
		// neither list gets a duplicate.
		if (suite.strongFlag) strongSuites.add(suite);
		if (suite.suiteBFlag) suiteBOnlySuites.add(suite);
	}

	/*
	* Checks whether the ciphersuite is disabled by the list of disabled algorithms
	* or by the key size rules. If it is, it returns true. It returns false otherwise.
	*/
	private static boolean isExcluded(final CipherSuite2 suite) {

		//if this cipher suite is disabled, return true;
		if (isBlockedByPolicy(suite)) {
			// The first check that matches excludes the suite. The checks run in this order:
			// protocol flags, key exchange, ANON, authentication, cipher token from the name, bulk
			// cipher, MAC and full name, and finally the key-size rules.
			return true;
		}

		// The key exchange constant's toString, upper-cased, is tested as a token.
		if (suite.getKeyExchange() != null && disabledTokens.contains(suite.getKeyExchange().toString().toUpperCase())) {
			return true;
		}

		// An ANON token disables every key exchange whose name contains ANON, covering both
		// DH_ANON and ECDH_ANON.
		if (suite.getKeyExchange() != null && disabledTokens.contains("ANON")
				&& suite.getKeyExchange().toString().toUpperCase().contains("ANON")) {
			return true;
		}

		if (suite.getAuthentication() != null && disabledTokens.contains(suite.getAuthentication().toUpperCase())) {
			return true;
		}

		// the part of the name between "_WITH_" and the last '_'
		int i = suite.getName().toUpperCase().indexOf("_WITH_") + 6;
		// Worked example: for TLS_RSA_WITH_AES_128_CBC_SHA, i is 7 + 6 = 13 and j is 24, so the
		// token tested is AES_128_CBC.
		int j = suite.getName().lastIndexOf('_');

		// The guard skips names whose last underscore is not past the token start, where substring
		// would throw or yield nothing.
		if (i < j) {
			if (disabledTokens.contains(suite.getName().substring(i, j).toUpperCase())) {
				return true;
			}
		}
		if (suite.getBulkCipherName() != null && disabledTokens.contains(suite.getBulkCipherName().split("")[0].toUpperCase())) {
			return true;
		}
		// Testing the MAC and the full name lets a property disable one hash across all suites or
		// one exact suite.
		if (suite.getMacName() != null && disabledTokens.contains(suite.getMacName().toUpperCase())) {
			return true;
		}
		if (suite.getName() != null && disabledTokens.contains(suite.getName().toUpperCase())) {
			return true;
		}

		// Only suites that pass every token test reach the key-size rules.
		return matchesRule(suite);
	}

	/*
	 * Checks the suite against the size limits of anonConstraint.
	 * If any of the conditions is true, it returns true.
	 */
	private static boolean isAnonExcluded(final CipherSuite2 suite) {
		// With no ephemeral DH sizes configured, no suite is excluded here.
		if (anonConstraint == null) return false;
		if (!matchesAlgorithm(suite, "")) {
			return false;
		}
		// Anonymous key exchanges, found by the ANON substring, are excluded when the first size
		// is positive or the effective size is negative.
		if (suite.getKeyExchange().toString().toUpperCase().contains("ANON")
				&& (anonConstraint.getFirstSize() > 0 || anonConstraint.getEffectiveSize() < 0)) {
			return true;
		}
		// Any other suite that got past the algorithm match is excluded when the minimum size is
		// positive or the second size is negative.
		return anonConstraint.getMinSize() > 0 || anonConstraint.getSecondSize() < 0;
	}

	/**
	 * Check cipher suite match with property.
	 */
	private static boolean matchesRule(final CipherSuite2 suite) {
		// Rules are checked in list order. The first rule whose algorithm the suite uses and whose
		// comparison holds excludes the suite; rules for other algorithms are skipped.
		for (Object o : keySizeRules) {
			SslSecurityProperties.DisabledAlgorithmConstraint cert = (SslSecurityProperties.DisabledAlgorithmConstraint) o;
			if (!matchesAlgorithm(suite, cert.getAlgorithm())) continue;
			// The compared size is the table value for the bulk cipher's strength, not a
			// certificate key size. Worked example: a suite of strength 128 under an RSA rule gets
			// 3072, so a rule RSA < 2048 does not exclude it, while RSA < 4096 does.
			int keySize = getAlgorithmKeySize(suite, cert.getAlgorithm());
			// An operator other than the six listed never matches, so such a rule excludes
			// nothing.
			if (cert.getOperator().equals("<=") && keySize <= cert.getKeyLength()
					|| cert.getOperator().equals("<") && keySize < cert.getKeyLength()
					|| cert.getOperator().equals("==") && keySize == cert.getKeyLength()
					|| cert.getOperator().equals("!=") && keySize != cert.getKeyLength()
					|| cert.getOperator().equals(">=") && keySize >= cert.getKeyLength()
					|| cert.getOperator().equals(">") && keySize > cert.getKeyLength()) {
				return true;
			}
		}
		// false means no rule applied; an empty rule list never excludes a suite.
		return false;
	}

	// match key algorithm information with cipher suite
	private static boolean matchesAlgorithm(final CipherSuite2 suite, final String algorithmName) {
		// valueOf throws IllegalArgumentException for a name that is not a KeyAlgorithm constant,
		// before any case runs.
		switch (KeyAlgorithm.valueOf(algorithmName)) {
			case DSA:
				// DSA matches on the authentication string alone, ignoring case.
				if (suite.getAuthentication() == null || !suite.getAuthentication().equalsIgnoreCase("DSA"))
					return false;
				break;
			case DH:
				// DH matches on the key exchange's own key exchange value, compared with
				// DiffieHellman ignoring case; null at either level means no match.
				if (suite.getKeyExchange() == null || suite.getKeyExchange().getKeyExchange() == null || !suite.getKeyExchange().getKeyExchange().toString().equalsIgnoreCase("DiffieHellman"))
					return false;
				break;
			case RSA:
				// RSA matches when either the key exchange value or the authentication is RSA, so
				// the ECDHE_RSA, DHE_RSA and DH_RSA suites match as well as plain RSA.
				if ((suite.getKeyExchange() == null || suite.getKeyExchange().getKeyExchange() == null || !suite.getKeyExchange().getKeyExchange().toString().equalsIgnoreCase("RSA"))
					&& (suite.getAuthentication() == null || !suite.getAuthentication().equalsIgnoreCase("RSA")))
					return false;
				break;
			case EC:
				if ((suite.getKeyExchange() == null || suite.getKeyExchange().getKeyExchange() == null || !suite.getKeyExchange().getKeyExchange().toString().equalsIgnoreCase(""))
					&& (suite.getAuthentication() == null || !suite.getAuthentication().equalsIgnoreCase("")))
					return false;
				break;
			default:
				throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
		}
		// Leaving the switch through break means the suite uses the named algorithm.
		return true;
	}

	/**
	 * Returns true if the suite has flags and, for each flag it has, the matching
	 * entry is in the disabled list.
	 */
	private static boolean isBlockedByPolicy(final CipherSuite2 suite) {
		// A suite with flags 0, such as either pseudo suite, is never blocked here.
		if (suite.flags != 0) {
			// Each nested level passes when its flag bit is absent or the disabled list holds the
			// token that level tests. true comes back only when all four levels pass, so a suite
			// stays unblocked while any one of its flags is still allowed.
			if (((suite.flags & flagOne) == 0) || disabledTokens.contains("")) {
				if (((suite.flags & flagTwo) == 0) || disabledTokens.contains("")) {
					if (((suite.flags & flagFour) == 0) || disabledTokens.contains("")) {
						if (((suite.flags & flagEight) == 0) || disabledTokens.contains("")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/*
	 * Returns the key size from the key size table for the given key algorithm
	 * that matches the key strength of the suite.
	 */
	public static int getAlgorithmKeySize(final CipherSuite2 suite, final String algorithmName) {
		// valueOf throws IllegalArgumentException for an unknown algorithm name before any table
		// lookup.
		KeyAlgorithm algorithm = KeyAlgorithm.valueOf(algorithmName);
		// suites below the first table row need no key size
		if (suite.getKeyStrength() < keySizeTable[0][KeySizeColumn.STRENGTH.ordinal()]) return 0;
		// The loop stops at the first row whose strength is at least the suite's. Worked example:
		// strength 128 passes rows 80 and 112 and stops at row 2, so RSA gives 3072, DH or DSA
		// 3072 and EC 256; strength 112 stops at row 1 and gives RSA 2048.
		int i = 0;
		// A strength above 256 runs i to 5, past the last row, and the resulting index exception
		// is rethrown as IllegalArgumentException.
		try {
			// Row 0 can always be read here because strengths below 80 have already returned 0.
			while (i < keySizeTable.length && suite.getKeyStrength() > keySizeTable[i][KeySizeColumn.STRENGTH.ordinal()]) {
				i++;
			}
			switch (algorithm) {
				case RSA: {
					return keySizeTable[i][KeySizeColumn.IFC.ordinal()];
				}
				case DSA:
				case DH: {
					return keySizeTable[i][KeySizeColumn.FFC.ordinal()];
				}
				case EC: {
					return keySizeTable[i][KeySizeColumn.ECC.ordinal()];
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
		}
		// Reached only if the switch had no case for the algorithm.
		return 0;
	}

	/**
	 * Returns the highest protocol version allowed by the flags of the suite whose
	 * code does not exceed the given level, or null if there is none.
	 */
	public static ProtocolVersion getMinimumLevel(final CipherSuite2 cs, final int level) {
		// Flags are tried from flagEight down, and the first version the suite carries whose code
		// does not exceed level is returned. null means no flag qualifies, which is always the
		// case for the flag-0 pseudo suites.
		if (cs.hasFlagEight() && level >= ProtocolVersion.TLS_V1_2.getCode()) return ProtocolVersion.TLS_V1_2;
		if (cs.hasFlagFour() && level >= ProtocolVersion.TLS_V1_1.getCode()) return ProtocolVersion.TLS_V1_1;
		if (cs.hasFlagTwo() && level >= ProtocolVersion.TLS_V1.getCode()) return ProtocolVersion.TLS_V1;
		if (cs.hasFlagOne() && level >= ProtocolVersion.SSL_V3.getCode()) return ProtocolVersion.SSL_V3;
		return null;
	}

	/**
	 * Returns the CipherSuite2 implementation given its name in any form.
	 */
	public static CipherSuite2 getByName(final String name) {
		// register upper-cased every key, so any letter case works; a null name throws
		// NullPointerException, and an unknown or excluded name yields null.
		return (CipherSuite2) suitesByName.get(name.toUpperCase());
	}

	/**
	 * Find the first supported suite of prioritized list of cipher suites and given list of supported.
	 * When clientHasNonStrong is set, suites with the strong flag are skipped.
	 */
	public static CipherSuite2 findFirstSupported(final List prioritized, final List supported,
												  final boolean clientHasNonStrong) {
		CipherSuite2 cipherSuite;
		// The caller's priority order decides the winner; supported.contains compares by wire id,
		// so any instance with the same bytes counts.
		for (Object aPrioritized1 : prioritized) {
			cipherSuite = (CipherSuite2) aPrioritized1;
			// Null entries, such as those left by name lookups of excluded suites, are skipped.
			if (cipherSuite == null) continue;
			if (supported.contains(cipherSuite)) {
				// With clientHasNonStrong set, suites with the strong flag (the anonymous and PSK
				// ones) are passed over and the search goes on.
				if (!clientHasNonStrong || !cipherSuite.isStrongFlag()) {
					return cipherSuite;
				}
			}
		}
		// null means no suite in prioritized is acceptable.
		return null;
	}

	/**
	 * Gets the {@link CipherSuite2} with the given two-byte id, or null.
	 */
	public static CipherSuite2 getById(final byte[] givenId) {
		// Null input gives null. Other ids are converted the same way the constructor converts
		// wireBytes, so the map keys line up; unknown or excluded ids give null.
		if (givenId == null) return null;
		return (CipherSuite2) suitesByCode.get(ByteUtil.toInteger(givenId));
	}

	/**
	 * Gets the {@link List} of supported {@link CipherSuite2}s for
	 * the fips140Mode and the suiteBMode. This list does not respect version
	 * constraints.
	 */
	public static List getSupportedSuites(final FIPS140Mode fips140Mode, final SuiteBMode suiteBMode) {
		// suiteBMode must be non-null, since its enforcement level is read at once.
		final boolean preferredSuiteB = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED;
		// Preferred Suite B returns the shared static list itself and ignores the FIPS mode, so
		// callers must not modify the result.
		if (SuiteBModes.isSuiteBMode(suiteBMode) && preferredSuiteB) {
			if (suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_128) {
				return suiteB128Suites;
			} else if (suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_192) {
				return suiteB192Suites;
			} else if (suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_128_AND_192) {
				return suiteB128And192Suites;
			} else {
				// Any level not matched above ends here.
				return suiteB192And128Suites;
			}
		} else {
			// Otherwise the allowed suites are copied, so the static list stays untouched, and cut
			// down to fipsSuites; retainAll keeps the allowed list's order.
			final List result = new ArrayList(getAllowedSuites(fips140Mode, suiteBMode));
			result.retainAll(fipsSuites);
			return result;
		}
	}

	/**
	 * Filters the suites of the given protocol versions to only include supported suites.
	 * The result is sorted by priority.
	 */
	public static List filterSuites(final FIPS140Mode fips140Mode, final SuiteBMode suiteBMode,
									final List newVersions) {
		// getSuitesForLevels returns priority order and retainAll keeps it, so the result stays
		// sorted. Worked example: if only TLS_V1 is requested, suites carrying only flagEight drop
		// out before the support check.
		final List supported = getSupportedSuites(fips140Mode, suiteBMode);
		List result = getSuitesForLevels(newVersions);
		// The fresh copy means retainAll changes only this method's own list.
		result = new ArrayList(result);
		result.retainAll(supported);
		return result;
	}

	/**
	 * Performs intersection of the two lists
	 */
	public static List intersect(final List a, final List b) {
		// Order and duplicates come from a; membership in b uses equals, which for suites compares
		// wire ids.
		final List c = new ArrayList(a);
		c.retainAll(b);
		return c;
	}

	/**
	 * Gets a List of CipherSuite2s provided a String[] of names. The returned list
	 * will ignore any unrecognized suites and remove duplicates.
	 */
	public static List getByNames(final String[] names) {
		// names must not be null, and a null element makes getByName throw.
		final List result = new ArrayList(names.length);
		CipherSuite2 temp;
		for (int i = 0; i < names.length; i++) {
			temp = getByName(names[i]);
			// Unknown or excluded names are dropped without notice.
			if (temp != null) {
				// Repeated names, and aliases that map to one suite, collapse into one entry at
				// the first position seen.
				if (!result.contains(temp)) {
					result.add(temp);
				}
			}
		}
		return result;
	}

	/**
	 * Gets a List of CipherSuite2s from an array of two-byte id byte arrays.
	 */
	public static List parseWireSuites(final byte[][] input) {
		// Unlike getByNames, this keeps duplicates, so the result mirrors the peer's list with
		// unknown ids removed.
		final List result = new ArrayList(input.length);
		CipherSuite2 temp;
		for (int i = 0; i < input.length; i++) {
			temp = getById(input[i]);
			if (temp != null) {
				result.add(temp);
			} else {
				// Unknown ids are logged, and only in verbose debug mode.
				if (Debug.isVerbose()) {
					Debug.println("Filtering out unknown cipher suite:", input[i], true);
				}
			}
		}
		return result;
	}

	/**
	 * Validates if the cipher suite list conforms to Suite B requirements.
	 */
	public static void validateSuiteB(final SuiteBMode suiteBMode, final List suiteList) {
		// A null mode or the level NONE skips the check entirely.
		if (suiteBMode != null && suiteBMode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE) {
			List values = null;
			// length is how many leading entries the non-strict check compares: 6 for combined
			// levels and 3 for single levels, or 4 and 2 under STRICT.
			int length = 6;
			switch (suiteBMode.getSecurityLevel()) {
				case LEVEL_128_AND_192:
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						values = strict128And192Suites;
					} else {
						values = suiteB128And192Suites;
					}
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						length = 4;
					}
					break;
				case LEVEL_192_AND_128:
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						values = strict192And128Suites;
					} else {
						values = suiteB192And128Suites;
					}
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						length = 4;
					}
					break;
				case LEVEL_128:
					length = 3;
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						values = strictSuiteB128Suites;
					} else {
						values = suiteB128Suites;
					}
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						length = 2;
					}
					break;
				case LEVEL_192:
					length = 3;
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						values = strictSuiteB192Suites;
					} else {
						values = suiteB192Suites;
					}
					if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
						length = 2;
					}
					break;
			}
			// values stays null for any level without a case in the switch, and then nothing is
			// checked.
			if (values != null) {
				if (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT) {
					// STRICT requires the caller's list to equal the expected list exactly: the
					// same suites in the same order and nothing else.
					if (!values.equals(suiteList)) {
						throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
					}
				} else {
					List temp = null;
					// Non-strict mode compares only the first length entries; a null or shorter
					// list leaves temp null, which never equals values, so it is rejected. Worked
					// example: at LEVEL_128, a list that starts with the three 128-level suites in
					// order passes, whatever follows.
					if (suiteList != null && suiteList.size() >= length) {
						temp = suiteList.subList(0, length);
					}
					if (!values.equals(temp)) {
						throw new IllegalArgumentException("In Suite B mode, cipher suites need to be setup correctly.");
					}
				}
			}
		}
	}

	/**
	 * Encodes the suites as consecutive two-byte wire ids; null entries stay zero.
	 */
	public static byte[] toWireBytes(final List suiteList) {
		// Two bytes per entry, in list order. Worked example: a list of three suites yields six
		// bytes, with the second suite's id at offsets 2 and 3.
		final byte[] bytes = new byte[2 * suiteList.size()];
		for (int i = 0; i < suiteList.size(); i++) {
			// A null entry leaves its two bytes at zero.
			if (suiteList.get(i) != null) {
				System.arraycopy(((CipherSuite2) suiteList.get(i)).wireBytes, 0, bytes, 2 * i, 2);
			}
		}
		return bytes;
	}

	/**
	 * Gets the {@link List} of allowed {@link CipherSuite2}s for
	 * the {@link FIPS140Mode}. This list does not respect version constraints.
	 */
	public static List getAllowedSuites(final FIPS140Mode fips140Mode, final SuiteBMode suiteBMode) {
		// FIPS mode matters only when no Suite B level applies; a Suite B level picks its strict
		// or non-strict list whatever the FIPS mode.
		final boolean fipsAllowed = FIPS140Mode.isFIPSMode(fips140Mode);
		if (suiteBMode == null) {
			// The static lists themselves are returned, not copies.
			return fipsAllowed ? fipsAllowedSuites : allSuites;
		}
		switch (suiteBMode.getSecurityLevel()) {
			case LEVEL_128_AND_192:
				return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? strict128And192Suites : nonStrict128And192Suites;
			case LEVEL_192_AND_128:
				return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? strict192And128Suites : nonStrict192And128Suites;
			case LEVEL_128:
				return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? strictSuiteB128Suites : nonStrict128Suites;
			case LEVEL_192:
				return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? strictSuiteB192Suites : nonStrict192Suites;
			default:
				// Levels without a case, such as NONE, fall back to the FIPS list or the full
				// list.
				return fipsAllowed ? fipsAllowedSuites : allSuites;
		}
	}

	/**
	 * Returns whether any suite of the list has the special flag set.
	 */
	public static boolean hasSpecialSuite(final List suiteList) {
		// Null entries are skipped, and an empty list gives false.
		for (int i = 0; i < suiteList.size(); i++) {
			if (suiteList.get(i) != null && ((CipherSuite2) suiteList.get(i)).specialFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the suites usable with any of the given protocol versions, sorted by priority.
	 */
	public static List getSuitesForLevels(final List versions) {
		// The set removes suites shared by several versions; its iteration order is arbitrary, so
		// the sort below restores priority order.
		final Set set = new HashSet(DEFAULT_CAPACITY);
		for (Object version : versions) {
			List suites;
			// Versions are compared by identity with the ProtocolVersion constants, and any other
			// value is skipped.
			if (version == ProtocolVersion.SSL_V3) {
				suites = flagOneSuites;
			} else if (version == ProtocolVersion.TLS_V1) {
				suites = flagTwoSuites;
			} else if (version == ProtocolVersion.TLS_V1_1) {
				suites = flagFourSuites;
			} else {
				if (version != ProtocolVersion.TLS_V1_2) {
					continue;
				}
				suites = flagEightSuites;
			}
			set.addAll(suites);
		}
		final ArrayList result = new ArrayList(set);
		// compareTo sorts by descending priority, so the highest-priority suite comes first.
		// Worked example: TLS_V1 and TLS_V1_2 together give every suite with flagTwo or flagEight,
		// once each.
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the size reported by the MAC algorithm.
	 */
	public int getMacLength() {
		// The length comes straight from the MAC algorithm's digest length.
		return macAlgorithm.getDigestLength();
	}

	/**
	 * Returns the IV size of the bulk cipher.
	 */
	public int getIvSize() {
		return strength.getIvSize();
	}

	/**
	 * The wire format of cipher suite comprised of 16-bit values. Two-byte value is returned.
	 */
	public byte[] getIdBytes() {
		return ArrayCopies.copy(wireBytes);
	}

	/**
	 * Orders suites by descending priority.
	 */
	@Override
	public int compareTo(Object obj) {
		// Worked example: comparing a priority-99 suite with a priority-98 one gives 98 - 99 = -1,
		// so 99 sorts first. Priorities here run from 0 to 99, so the subtraction cannot overflow;
		// obj must be a CipherSuite2.
		return ((CipherSuite2) obj).priority - priority;
	}

	/**
	 * Return cipher name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The method returns this class's the key exchange type enumeration.
	 */
	public CipherSuite3 getKeyExchange() {
		return keyExchange;
	}

	/**
	 * Compares this cipher suite to another object.
	 */
	@Override
	public boolean equals(final Object obj) {
		// Equality rests on wireId alone, matching hashCode, so instances with the same two bytes
		// are equal whatever their names or other fields.
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison; since the class is final, no subclass can exist.
		if (CipherSuite2.class != obj.getClass()) return false;
		final CipherSuite2 other = (CipherSuite2) obj;
		if (wireId == null) {
			if (other.wireId != null) return false;
		} else if (!wireId.equals(other.wireId)) return false;
		return true;
	}

	/**
	 * True when the suite names an authentication algorithm of its own (not null or empty).
	 */
	public boolean hasAuthenticationAlgorithm() {
		return authentication != null && authentication.length() > 0;
	}

	/** True for the anonymous (DH_anon, ECDH_anon) suites. */
	public boolean isAnonymous() {
		// Only the two anonymous key exchanges count; PSK suites, which also have null
		// authentication, are not anonymous here.
		return keyExchange == CipherSuite3.DH_ANON || keyExchange == CipherSuite3.ECDH_ANON;
	}

	/** True when TLS 1.2 is the only protocol the suite is flagged for. */
	public boolean isTls12Only() {
		// Exact equality: a suite with flagEight plus any other bit is not TLS 1.2 only.
		return flags == flagEight;
	}

	/**
	 * Return the Authentication mechanism of the cipher suite.
	 */
	public String getAuthentication() {
		return authentication;
	}

	/**
	 * Return cipher algorithm used.
	 */
	public String getBulkCipherName() {
		return strength.getName();
	}

	/**
	 * Return key strength.
	 */
	public int getKeyStrength() {
		// This effective bit count drives getAlgorithmKeySize and therefore the key-size rules.
		return strength.getEffectiveBits();
	}

	/**
	 * Hash code of the cipher suite.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only wireId, consistent with equals: 31 * 1 plus the Integer's hash.
		result = prime * result + (wireId == null ? 0 : wireId.hashCode());
		return result;
	}

	/**
	 * Returns the key size of the bulk cipher.
	 */
	public int getKeySize() {
		return strength.getKeySize();
	}

	/**
	 * Return MAC algorithm.
	 */
	public String getMacName() {
		return macAlgorithm.getName();
	}

	/**
	 * Return HMAC algorithm of the cipher suite.
	 */
	public String getHmacName() {
		// Prefixes Hmac to the MAC algorithm name to form the HMAC algorithm name.
		return new StringBuilder().append("Hmac").append(macAlgorithm.getName()).toString();
	}

	/**
	 * Return the fips flag.
	 */
	public boolean isFipsFlag() {
		return fipsFlag;
	}

	/**
	 * Return the strong flag.
	 */
	public boolean isStrongFlag() {
		return strongFlag;
	}

	/** Return the Suite B suite flag */
	public boolean isSuiteBFlag() {
		return suiteBFlag;
	}

	/** Return the "special" suite flag */
	public boolean isSpecialFlag() {
		return specialFlag;
	}

	/**
	 * Return if flagOne is set.
	 */
	public boolean hasFlagOne() {
		// Tests the bit directly; the constructor and getMinimumLevel read the same bits.
		return ((flags & flagOne) > 0);
	}

	/**
	 * Return if flagTwo is set.
	 */
	public boolean hasFlagTwo() {
		return ((flags & flagTwo) > 0);
	}

	/**
	 * Return if flagFour is set.
	 */
	public boolean hasFlagFour() {
		return ((flags & flagFour) > 0);
	}

	/**
	 * Return if flagEight is set.
	 */
	public boolean hasFlagEight() {
		return ((flags & flagEight) > 0);
	}

	/**
	 * @return whether this suite is in the suite B 128 and 192 list.
	 */
	public boolean isSuiteB128And192() {
		// Membership tests compare by wire id, so any instance with the same bytes matches.
		return (CipherSuite2.suiteB128And192Suites.contains(this));
	}

	/**
	 * String representation of protocol name.
	 */
	@Override
	public String toString() {
		// Returns the name the suite was built with; a later alias registered for the same wire id
		// does not change it.
		return name;
	}

	/**
	 * @return whether this suite is in the suite B 128 list.
	 */
	public boolean isSuiteB128() {
		return (CipherSuite2.suiteB128Suites.contains(this));
	}

	/**
	 * @return whether this suite is in the suite B 192 list.
	 */
	public boolean isSuiteB192() {
		return (CipherSuite2.suiteB192Suites.contains(this));
	}

	/**
	 * Returns whether this is TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA.
	 */
	public boolean isEcdsaAes128Cbc() {
		return (CipherSuite2.ecdsaAes128CbcSuites.contains(this));
	}

	/**
	 * Returns whether this is TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA.
	 */
	public boolean isEcdsaAes256Cbc() {
		return (CipherSuite2.ecdsaAes256CbcSuites.contains(this));
	}

	/**
	 * Returns whether this suite is in the strict suite B 128 list
	 * (ECDSA with AES-128-GCM or AES-128-CBC and SHA-256).
	 */
	public boolean isStrictSuiteB128() {
		return (CipherSuite2.strictSuiteB128Suites.contains(this));
	}

	/**
	 * Returns whether this suite is in the strict suite B 192 list
	 * (ECDSA with AES-256-GCM or AES-256-CBC and SHA-384).
	 */
	public boolean isStrictSuiteB192() {
		return (CipherSuite2.strictSuiteB192Suites.contains(this));
	}
}
