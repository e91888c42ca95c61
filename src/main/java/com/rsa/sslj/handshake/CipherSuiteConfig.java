package com.rsa.sslj.handshake;

import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.ciphers.Null_With_Null_Null;

import java.io.IOException;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Methods for configuring the set of cipher suites allowed for SSL/TLS
 * connections.
 */
public final class CipherSuiteConfig {

	/*
	 * Names of configured non-legacy cipher suites, stored in order of
	 * descending preference. Null until setCipherSuites() is called.
	 */
    private String[] suiteNames;
    
    /*
     * Parent configuration containing this SSLContext config.
     */
    private final SSLJContext config;
    
    /**
     * Constructor.
     */
    public CipherSuiteConfig(final SSLJContext parent) {
    	this.config = parent;
    }
	
    /*
	 * Converts an array of suite names into SSLJ CipherSuites.
	 */
	private CipherSuite[] toCipherSuites(final String[] names) {
		// Keeps the order of the names, so the preference order survives the conversion.
		final CipherSuite[] res = new CipherSuite[names.length];
		for (int i = 0; i < names.length; i++) {
			res[i] = CipherSuiteLists.getCipherSuite(names[i]);
		}
		return res;
	}

    /**
     * Sets the active set of cipher suites for SSL/TLS initial handshake
     * negotiation. This call overwrites anything that was set by earlier
     * calls to the same method. Legacy suites are skipped.
     * 
     * Cipher suites should be specified in order of preference, with the
     * most preferred suite in index zero, etc.
     * 
     * @param newSuites New set of cipher suites.
     * @throws SSLException if newSuites is empty, if newSuites is null,
     *      or contains any null elements, if it contains
     *      NULL_WITH_NULL_NULL, or if it contains none of
     *	    the allowed suites.
     */
    public void setCipherSuites(final CipherSuite[] newSuites)
    throws SSLException {
    	// Check for validity before attempting to use fields or
    	// perform transforms.
    	int nrValidSuites = 0;
    	// Every suite is checked before suiteNames is touched, so a rejected call leaves the
    	// earlier configuration in place.
    	if (newSuites == null || newSuites.length == 0) {
    		throw new SSLException(
    		    "Null/empty cipher suites parameter not allowed.");
    	}
    	for (int i = 0; i < newSuites.length; ++i) {
    		if (newSuites[i] == null) {
    			throw new SSLException(
    			    "cipherSuites[" + i + "] is null which is not allowed");
    		}
			if (newSuites[i] instanceof Null_With_Null_Null) {
				    throw new SSLException("NULL_WITH_NULL_NULL cipher suite is not allowed");
			}
    		// Legacy suites pass validation but are neither counted nor stored. An array holding
    		// only legacy suites is rejected below.
    		if ( ! newSuites[i].isLegacy()) {
	    		++nrValidSuites;
	    	}
    	}
    	if (nrValidSuites == 0) {
    		throw new SSLException(
    		    "At least one non-legacy cipher suite must be specified");
    	}
		// Example: three suites with one legacy among them give a two-element array in the same
		// relative order.
		suiteNames = new String[nrValidSuites];
		int index = 0;
    	for (int i = 0; i < newSuites.length; ++i) {
    		if ( ! newSuites[i].isLegacy()) {
    			// names as used for TLS 1.0
    			suiteNames[index++] = 
    				newSuites[i].getJsseCipherSuiteName(0x0301);
    		}
    	}
    }
    
    /**
     * Returns the set of cipher suites for SSL/TLS initial handshake
     * negotiation. The set is sorted in descending order of preference.
     * 
     * @return The current active set of cipher suites.
     * @throws SSLException if no cipher suites are configured.
     *
     * @see #setCipherSuites
     */
    public CipherSuite[] getCipherSuites() throws SSLException {
    	if (suiteNames == null || suiteNames.length == 0) {
    		throw new SSLException("no cipher suites have been set yet");
    	}
    	return this.toCipherSuites(suiteNames); 
    }
    
    /**
     * Returns the configured cipher suite names.
     */
    public String[] getSuiteNames() {
    	// Returns the stored array itself, not a copy. It is null until setCipherSuites succeeds.
    	return suiteNames;
    }
    
    /**
	 * Returns the list of cipher suites enabled for SSL/TLS negotiation on 
	 * a server socket of the parent's SSLServerSocketFactory.
	 * 
	 * @return List of defined cipher suites enabled for this factory.
	 * @throws SSLException if no cipher suites are configured.
	 */
	public CipherSuite[] getEnabledCipherSuites() throws SSLException {
    	if (suiteNames == null || suiteNames.length == 0) {
    		throw new SSLException(
    		    "no cipher suites have been set yet");
    	}

		// Let a server socket resolve which of the configured suites
		// are enabled.
		final SslServerSocketImpl sock;
    	// A new server socket from the parent's factory decides which configured names are
    	// enabled. An IOException while creating it is rethrown unchecked.
    	SSLServerSocketFactory fact = 
			config.getServerSocketFactory();
    	try {
			sock = (SslServerSocketImpl)fact.createServerSocket();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		
		final String[] cipherSuites;
		try {
			sock.setEnabledCipherSuites(suiteNames);
			cipherSuites = sock.getEnabledCipherSuites();
		} finally {
			try {
				sock.close();
			} catch (final IOException e) {
				// Nothing further to release.
			}
		}
		return this.toCipherSuites(cipherSuites);
	}
}
