package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.ssl.SSLException;
import com.rsa.jsse.SSLJVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Methods for configuring the set of protocol versions for SSL/TLS
 * connections.
 */
public final class ProtocolVersions {

	/*
	 * True if this is a FIPS Compliant build of the toolkit
	 */
	private final static boolean fipsCompliant = SSLJVersion.isFIPS140Compliant();
	
	/*
	 * Supported protocol version numbers.
	 */
	private final static Integer sslv3Version = new Integer(0x0300);
	/**
	 * Both maps below cover exactly these four versions, so SSLv2 has no name entry.
	 */
	private final static Integer tls10Version = new Integer(0x0301);
	private final static Integer tls11Version = new Integer(0x0302);
	private final static Integer tls12Version = new Integer(0x0303);
	
	/*
	 * Protocol versions type mapping
	 */
	private static final Map versionToName = createVersionNames();
	/**
	 * versionFromName reads nameToVersion, and getVersionNames reads versionToName.
	 */
	private static final Map nameToVersion = createVersionCodes();

	/*
	 * Current enabled protocol versions. May be null if not yet set.
	 */
	private int[] enabledVersions;
	
	/*
     * Parent configuration containing this class.
     */
    private final SSLJContext config;
    
    /**
     * Constructor.
     */
    public ProtocolVersions(final SSLJContext parent) {
    	this.config = parent;
    }
    
    /**
     * Converts a name as returned by
     * javax.net.ssl.SSLSocket.getSession().getProtocol() into the internal form.
     * @param name as returned by getProtocol().
     * @throws RuntimeException if not a known value.
     */
    static public int versionFromName(final String name) {
    	// Names are the JSSE protocol strings; for example, "TLSv1.1" gives 0x0302.
    	Integer res = (Integer)nameToVersion.get(name);
    	if (res == null) {
    		throw new RuntimeException(
    		    "Unknown JSSE protocol string: " + name);
    	}
    	return res.intValue();
    }
    
    private static Map createVersionNames() {
        Map versions = new java.util.HashMap();
        versions.put(sslv3Version, "SSLv3");
        versions.put(tls10Version, "TLSv1");
        versions.put(tls11Version, "TLSv1.1");
        versions.put(tls12Version, "TLSv1.2");
        return versions;
    }

    private static Map createVersionCodes() {
    	final Map codes = new java.util.HashMap();
        codes.put("SSLv3",   sslv3Version);
        codes.put("TLSv1",   tls10Version);
        codes.put("TLSv1.1", tls11Version);
        codes.put("TLSv1.2", tls12Version);
        return codes;
    }
    
    private void initDefaultVersions() {
    	if (!config.suiteBMode.equals(SuiteBMode.NON_SUITEB_MODE)) {
    		// TLS 1.2 is required in Suite B mode
    		this.enabledVersions = new int[] {0x0303};
    	} else {
    	    this.enabledVersions = new int[] {0x0301, 0x0302, 0x0303};	
    	}
    }
    
    /**
     * Sets the list of enabled protocol versions for this SSL/TLS session.
     * In Suite B mode only TLS1.2 is enabled.
     * 
     * @param versions Array of integers giving protocol version numbers. SSLv2
     *        is 0x0002, SSLv3 is 0x0300, TLS1.0 is 0x301, TLS1.1 is 0x302,
     *        TLS1.2 is 0x303. You may specify one or any combination of these.
     * @throws SSLException if you specify invalid protocol version numbers.
     */
    public void setVersions(final int[] versions)
    throws SSLException {
    	if (versions == null){
    		throw new SSLException("versions provided is null");
    	}
    	final boolean isNonSuiteBMode = 
    			config.suiteBMode.equals(SuiteBMode.NON_SUITEB_MODE);
    	final boolean isNonFIPSMode = config.fipsMode.equals(FIPS140Mode.NON_FIPS140_MODE);
    	// FIPS restrictions apply only when a FIPS mode is configured and the build is also FIPS
    	// 140 compliant.
    	final boolean isFipsMode = !isNonFIPSMode && fipsCompliant;
    	int nrVersions = 0;
    	for (int i = 0; i < versions.length; i++) {
    		switch (versions[i]) {
    			// Outside FIPS mode, SSLv2 is accepted but is neither counted nor stored.
    			case 0x0002:
    				if (isFipsMode) {
    					throw new SSLException(
    							"SSLv2 is no longer available and can not be " +
    							"specified for FIPS 140 compliant toolkits in " +
    							"FIPS 140 modes");
    				}
    				break;
    			case 0x0300:
    				if (isFipsMode) {
    					throw new SSLException(
    							"SSLv3 is not available in FIPS 140 compliant " +
    							"toolkits in FIPS 140 modes");
    				}
    				// fall through
    			case 0x0301:
    			case 0x0302:
    				// In Suite B mode, SSLv3, TLS 1.0 and TLS 1.1 are accepted but not counted.
    				// Only 0x0303 counts there.
    				if (!isNonSuiteBMode) {
    					break;
    				}
    				// fall through
    			case 0x0303:
    				nrVersions++;
    				break;
    			// An unknown value aborts before enabledVersions changes, so the previous setting
    			// stays.
    			default:
    				throw new SSLException("versions provided has unknown values");
    		}
    	}
    	// Example: {0x0002, 0x0301} outside Suite B counts one version and stores {0x0301}.
    	// {0x0301} in Suite B counts none and is rejected.
    	if (nrVersions == 0) {
    		throw new SSLException("No supported protocol versions specified");
    	}
    	
    	// Suite B stores TLS 1.2 alone, whatever else was listed.
    	if (!isNonSuiteBMode) {
    		// TLS 1.2 is required in Suite B mode
    		this.enabledVersions = new int[1];
    		this.enabledVersions[0] = 0x0303;
    	} else {
	    	// nrVersions equals the number of 0x0300 to 0x0303 entries here, so the array is
	    	// filled exactly. The input's order and duplicates are kept.
	    	this.enabledVersions = new int[nrVersions];
	    	int index = 0;
	    	for (int i = 0; i < versions.length; i++) {
	    		switch (versions[i]) {
	    			case 0x0300:
	    			case 0x0301:
	    			case 0x0302:
	    			case 0x0303:
	    				this.enabledVersions[index++] = versions[i];
	    				break;
	    			default:
	    				break;
	    		}
	    	}
    	}
    }
    
    /**
     * Returns the list of enabled protocol versions for this SSL/TLS session.
     * If no protocol versions have been set yet, this method returns the
     * defaults: TLS1.2 only in Suite B mode, otherwise TLS1.0, TLS1.1 and
     * TLS1.2.
     * 
     * @return copy of the current set of enabled protocol versions. Elements
     *      are as defined in setVersions().
     */
    public int[] getVersions() {
    	// Defaults are stored on the first read. They reflect the Suite B mode at that moment and
    	// are kept afterwards.
    	if (this.enabledVersions == null) {
    		initDefaultVersions();
    	}
    	// Defensive copy to protect our data.
    	return this.enabledVersions.clone();
    }
    
    /**
     * Returns the names of the enabled protocol versions for this SSL/TLS
     * session. If no protocol versions have been set yet, the names of the
     * default versions are returned.
     * 
     * @return the current set of enabled protocol versions.
     */
    public String[] getVersionNames() {
    	if (this.enabledVersions == null) {
    		this.initDefaultVersions();
    	}
    	// Every stored code is one of the four mapped versions, so no name comes back null.
    	String protocols[] = new String[this.enabledVersions.length];
    	for (int i = 0; i < this.enabledVersions.length; i++) {
    		protocols[i] = 
    			(String)versionToName.get(new Integer(this.enabledVersions[i]));
    	}
        return protocols;
    }
}
