/*
 * Holds SSLJ configuration and turns it into a lazily built JSSE context. The constructors map
 * their optional FIPS mode, FIPS role and Suite B arguments to a ContextKey. getCoreContext
 * returns a core context shared through a weakly referenced static cache, and the provider, modes
 * and FIPS context are read from it. The first getJsseContext call runs initJsse, which builds key
 * and trust managers from the key store and the trust store. When the SSL params carry a truster,
 * it also uses CRL and OCSP settings read from CertJ. The socket factory getters initialize the
 * verifier settings for their side and record which side was requested last.
 */
package com.rsa.sslj.handshake;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.Service;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.certj.provider.revocation.ocsp.OCSPResponderInternal;
import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.ssl.CertJIntegrator;
import com.rsa.ssl.CertPathValidationAlgorithm;
import com.rsa.ssl.FIPS140Role;
import com.rsa.jsse.SSLJVersion;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSessionCache;
import com.rsa.ssl.SuiteBMode;
import com.rsa.ssl.external.IntegratedCertJVerifier;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CRL;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class SSLJContext {
    
    /* SSLJContext has three uses:
     * 
     * 1) It acts as the configuration store for SSLJ
     * 2) It manages the JSSE context built on the shared core context
     * 3) It manages various objects including JsafeJCE and SecureRandom
     */
    
    
    SSLParams params;

    // Core contexts shared between instances, held weakly by their key
    private static Map contextCache = new HashMap();
    
    /**
     * Built on first use by getJsseContext and cleared by resetJsseContext; installSessionCache
     * does nothing while it is null.
     */
    private com.rsa.jsse.SSLContextAdapter jsseContext;
    /**
     * Stored by setSessionCache together with the cache below. Both must be set, and the JSSE
     * context must exist, before the cache is installed.
     */
    private byte[] sessionCacheId;
    private SSLSessionCache sessionCache;
    
    // These fields hold the configuration
    public ProtocolVersions protocolSettings = new ProtocolVersions(this);
    public CipherSuiteConfig cipherSettings = new CipherSuiteConfig(this);
    public ClientAuthMode clientAuthSettings = new ClientAuthMode();
    /**
     * Applied by both socket factories through setReceiveBufferSize on each socket they configure.
     */
    public int receiveBufferSize = 16384;
    /**
     * Passed to setRenegotiationEnabled on client sockets; its starting value is read from the
     * security properties when the context is constructed.
     */
    public boolean enabled = SslSecurityProperties.isRenegotiationEnabled();
    /**
     * Its string form names the trust manager factory algorithm that initJsse creates.
     */
    public CertPathValidationAlgorithm pathValidationAlgorithm = CertPathValidationAlgorithm.PKIX;
    /**
     * Its parameter specs are the last argument passed when the JSSE context is initialized.
     */
    public Pkcs11Sessions crlSettings = new Pkcs11Sessions();
    /**
     * Re-initialized by each socket factory getter with the params, the provider and the session
     * context for that side.
     */
    public SessionCache verifierSettings = new SessionCache();

    /* These are things that are not configuration, but come up later */
    public com.rsa.jsse.CoreContext coreContext;
    public com.rsa.jsse.SuiteBMode suiteBMode;
    public FIPS140Mode fipsMode;
    public JsafeJCE jsafeProvider;
    /**
     * Stays null when SSLJVersion reports that the build is not FIPS 140 compliant; otherwise it
     * carries the core context's mode and role.
     */
    private FIPS140Context fipsContext;
    public SecureRandomHolder randomSource;
    public KeyStoreManager sessionManager;
    public CertificateStore trustSettings;

    /**
     * Set by the most recent socket factory getter call: true after getClientSocketFactory, false
     * after getServerSocketFactory.
     */
    boolean clientMode;
    
    /**
     * Translates the public Suite B enforcement and security levels into the JSSE enums used by
     * ContextKey; a level absent from a map translates to null.
     */
    private final static Map<com.rsa.ssl.SuiteBMode.EnforcementLevel, 
        com.rsa.jsse.SuiteBMode.EnforcementLevel> enforcementLevelMap = createEnforcementLevelMap();
    private final static Map<com.rsa.ssl.SuiteBMode.SecurityLevel,
        com.rsa.jsse.SuiteBMode.SecurityLevel> securityLevelMap = createSecurityLevelMap();
         
    private static Map<com.rsa.ssl.SuiteBMode.EnforcementLevel,
        com.rsa.jsse.SuiteBMode.EnforcementLevel> createEnforcementLevelMap() {
        Map<com.rsa.ssl.SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel > enforcementLevelMap 
            = new HashMap<com.rsa.ssl.SuiteBMode.EnforcementLevel, com.rsa.jsse.SuiteBMode.EnforcementLevel>();
        enforcementLevelMap.put(com.rsa.ssl.SuiteBMode.EnforcementLevel.STRICT,
            com.rsa.jsse.SuiteBMode.EnforcementLevel.STRICT);
        enforcementLevelMap.put(com.rsa.ssl.SuiteBMode.EnforcementLevel.PREFERRED,
            com.rsa.jsse.SuiteBMode.EnforcementLevel.PREFERRED);
        // Wrapped as unmodifiable so the shared static table cannot change after class
        // initialization.
        return Collections.unmodifiableMap(enforcementLevelMap);
    }
    
    private static Map<com.rsa.ssl.SuiteBMode.SecurityLevel,
        com.rsa.jsse.SuiteBMode.SecurityLevel> createSecurityLevelMap() {
        Map<com.rsa.ssl.SuiteBMode.SecurityLevel, 
            com.rsa.jsse.SuiteBMode.SecurityLevel> securityLevelMap = new HashMap<
                com.rsa.ssl.SuiteBMode.SecurityLevel, com.rsa.jsse.SuiteBMode.SecurityLevel>();
        securityLevelMap.put(com.rsa.ssl.SuiteBMode.SecurityLevel.LEVEL_128,
            com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128);
        securityLevelMap.put(com.rsa.ssl.SuiteBMode.SecurityLevel.LEVEL_128_AND_192,
            com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_128_AND_192);
        securityLevelMap.put(com.rsa.ssl.SuiteBMode.SecurityLevel.LEVEL_192,
            com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192);
        securityLevelMap.put(com.rsa.ssl.SuiteBMode.SecurityLevel.LEVEL_192_AND_128,
            com.rsa.jsse.SuiteBMode.SecurityLevel.LEVEL_192_AND_128);
        securityLevelMap.put(com.rsa.ssl.SuiteBMode.SecurityLevel.NONE,
            com.rsa.jsse.SuiteBMode.SecurityLevel.NONE);
        return Collections.unmodifiableMap(securityLevelMap);
    }
        

     
    /**
     * Uses the default key, which is not equal to an explicit key holding only default values.
     * This context therefore never shares a core context with one made by new
     * SSLJContext((com.rsa.ssl.FIPS140Mode) null).
     */
    public SSLJContext() {
        this(getCoreContext(new ContextKey()));
    }

    /**
     * Any argument these constructors leave null is replaced inside ContextKey by the provider's
     * default mode or role, or by the non-Suite-B mode.
     */
    public SSLJContext(com.rsa.ssl.FIPS140Mode fipsMode) {
        this(getCoreContext(new ContextKey(fipsMode, null, null)));
    }

    public SSLJContext(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role role) {
        this(getCoreContext(new ContextKey(fipsMode, role, null)));
    }

    public SSLJContext(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role role, SuiteBMode suiteBMode) {
        this(getCoreContext(new ContextKey(fipsMode, role, suiteBMode)));
    }

    public SSLJContext(com.rsa.ssl.FIPS140Mode fipsMode, SuiteBMode suiteBMode) {
        this(getCoreContext(new ContextKey(fipsMode, null, suiteBMode)));
    }

    public SSLJContext(SuiteBMode suiteBMode) {
        this(getCoreContext(new ContextKey(null, null, suiteBMode)));
    }

    /**
     * Every public constructor ends here with a cached or newly built core context. The Suite B
     * mode, FIPS mode and provider are read from that core context.
     */
    private SSLJContext(com.rsa.jsse.CoreContext coreContext) {
        boolean fipsCompliant = SSLJVersion.isFIPS140Compliant();
        
        this.coreContext = coreContext;
        
        suiteBMode = coreContext.getSuiteBMode();
        fipsMode = coreContext.getFipsMode();
        int rawFipsMode = fipsMode.getValue();
        int rawRole = coreContext.getFipsRole().getValue();
        jsafeProvider = coreContext.getProvider();

        if (fipsCompliant) {
            try {
                // The CryptoJ FIPS context receives the core context's numeric mode and role. An
                // invalid-use failure here is treated as an internal inconsistency and becomes an
                // AssertionError.
                fipsContext = CryptoJ.getFIPS140Context().setMode(rawFipsMode).setRole(rawRole);
            } catch(JSAFE_InvalidUseException ex) {
                throw new AssertionError("Implementation Error: JSAFE API FIPS 140 context");
            }
        }

       // The random source must exist before the key store manager, which receives it along with
       // the provider and the FIPS context.
       randomSource = new SecureRandomHolder();
        
        sessionManager = new KeyStoreManager(this, jsafeProvider, fipsContext, randomSource);
        trustSettings = new CertificateStore(this);
    }
    
    /**
     * Converts one CertJ responder and one of its destination URLs into a JSSE OCSP responder
     * configuration. When a request control with a signer certificate is present, the signing key
     * is looked up in the responder's database by that certificate. The certificate itself is
     * re-encoded and parsed through the JSAFE provider so that it becomes a standard
     * X509Certificate. Only the first proxy is used; validateResponder has already limited the
     * list to one. Any failure is rethrown unwrapped through sneakyThrow.
     */
    private OCSPResponderConfig buildResponderConfig(OCSPResponderInternal responder, int destIndex) {
        try {
            OCSPResponderConfig responderConfig = new OCSPResponderConfig();
            
            CertificateFactory certFactory = CertificateFactory.getInstance("X509", jsafeProvider);

            // Look up the key that corresponds to the certificate
            // that will sign the requests
            
            if (responder.getRequestControl() != null)
            {
                X509Certificate signCert = responder.getRequestControl().getSignerCert();
                if (signCert != null)
                {
                    responderConfig.setDigestAlgorithm(responder.getRequestControl().getDigestAlgorithm());
                    JSAFE_PrivateKey signPrivateKey = responder.getDatabase().selectPrivateKeyByCertificate(signCert);

                    List<java.security.cert.X509Certificate> certList = new ArrayList<java.security.cert.X509Certificate>(1);
                    byte[] certBytes = CertificateConverter.encodeCertificate(signCert);
                    certList.add(CertificateConverter.parseCertificate(certBytes, certFactory));
                    responderConfig.setSignOCSPRequest(toPrivateKey(signPrivateKey), responder.getRequestControl().getSignatureAlgorithm(), certList);
                }
            }
            if (responder.getProxyList() != null)
                responderConfig.setOCSPResponderProxy(responder.getProxyList()[0]);
                
            responderConfig.setResponderURL(responder.getDestList()[destIndex]);
            responderConfig.setTimeTolerance(responder.getTimeTolerance());
            
            // The responder certificate goes through the same encode-and-parse step to become the
            // trusted responder certificate.
            byte[] certBytes = CertificateConverter.encodeCertificate(responder.getResponderCert());
            responderConfig.setTrustedResponderCert(CertificateConverter.parseCertificate(certBytes, certFactory));
                
            // Flag bit 1 disables the nonce
            responderConfig.setUseNonce((responder.getFlags() & 1) == 0);
            return responderConfig;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Synchronized on the class, so concurrent constructors with equal keys receive the same core
     * context while it is still reachable. A cache hit whose referent has been collected falls
     * through to creation, and the new context replaces the cleared reference under the same key.
     */
    private synchronized static com.rsa.jsse.CoreContext getCoreContext(ContextKey key) {
        WeakReference coreContextRef = (WeakReference) contextCache.get(key);
        com.rsa.jsse.CoreContext coreContext = null;

        if (coreContextRef != null) {
            coreContext = (com.rsa.jsse.CoreContext) coreContextRef.get();
        }

        if (coreContext == null) {
            // The default key builds a core context with the no-argument constructor; any other
            // key passes its resolved mode, role and Suite B mode.
            if (key.defaultContext) {
                coreContext = new com.rsa.jsse.CoreContext();
            } else {
                coreContext = new com.rsa.jsse.CoreContext(key.fipsMode, key.fipsRole,
                    key.suiteBMode);
            }
            contextCache.put(key, new WeakReference(coreContext));
        }

        return coreContext;
    }

    /**
     * Moves a JSAFE key into JCA form. If getAlgorithm returns "RSA", for example, the key data is
     * requested in the format "RSAPrivateKeyBER". The first element of the result is then decoded
     * as PKCS#8 by a KeyFactory from the JSAFE provider.
     */
    private PrivateKey toPrivateKey(JSAFE_PrivateKey signPrivateKey)
            throws JSAFE_UnimplementedException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(signPrivateKey.getAlgorithm(), jsafeProvider);
        byte[][] keyBer = signPrivateKey.getKeyData(signPrivateKey.getAlgorithm() +  "PrivateKeyBER");
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(keyBer[0]));
        return privateKey;
    }
    
    /**
     * Copies the CertJ CRL's DER encoding into a buffer of exactly getDERLen bytes and parses it
     * with the JSAFE provider's X.509 factory, which yields a standard X509CRL.
     */
    private X509CRL toX509CRL(com.rsa.certj.cert.X509CRL crl) {
        try {
            int len = crl.getDERLen(0);
            byte[] bytes = new byte[len];
            crl.getDEREncoding(bytes, 0, 0);
            CertificateFactory cf = CertificateFactory.getInstance("X509", jsafeProvider);
            return (X509CRL) cf.generateCRL(new ByteArrayInputStream(bytes));
        } catch ( Throwable e ) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Rejects responder settings that buildResponderConfig cannot express. These are a missing
     * destination list, any profile other than 0, more than one proxy, flag bits 2, 4 or 8, and
     * any responder CA certificates. For example, flags of 5 pass the bit 2 check but fail on bit
     * 4. The checked Exception is rethrown unwrapped through sneakyThrow.
     */
    private void validateResponder(OCSPResponderInternal responder) {
        try {
            int flags = responder.getFlags();
            if (responder.getDestList() == null) {
                throw new Exception("Responder destination URL must not be null");
            }
            if (responder.getProfile() != 0)
            {
                throw new Exception("Only OCSPResponder.PROFILE_GENERIC is supported");
            }
            if (responder.getProxyList() != null && responder.getProxyList().length > 1)
            {
                throw new Exception("More than one proxy is not supported");
            }
            if ((flags & 2) != 0)
            {
                throw new Exception("OCSPResponder.FLAG_DISABLE_CERT_SEND is not supported");
            }
            if ((flags & 4) != 0)
            {
                throw new Exception("OCSPResponder.FLAG_ENABLE_CHAIN_SEND is not supported");
            }
            if ((flags & 8) != 0)
            {
                throw new Exception("OCSPResponder.FLAG_RESPONDER_NOCHECK is not supported");
            }
            if (responder.getResponderCACerts() != null && responder.getResponderCACerts().length > 0)
            {
                throw new Exception("ResponderCACerts is not supported");
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
        
    }

    /**
     * Called only from getJsseContext while its lock is held. params must be set through setParams
     * first, because its truster is read unconditionally. Key managers come from the session
     * manager's key store. Trust managers come from the trust store alone when there is no
     * truster, and otherwise from CRL and OCSP parameters built from the truster. Failures become
     * a RuntimeException, except that a protocol mismatch in the adapter becomes an
     * AssertionError.
     */
    private void initJsse() {
        try {
            this.jsseContext =
                com.rsa.jsse.SSLContextAdapter.create(coreContext);
        } catch(java.security.NoSuchAlgorithmException ex) {
            throw new AssertionError("Implementation Error: SSLJ / JSSE inconsistent protocol versions");
        }
        
        try {
            com.rsa.jsse.KeyManagerFactoryAdapter keyManagerFactory =
                com.rsa.jsse.KeyManagerFactoryAdapter.create(coreContext);
            keyManagerFactory.initWithKeyStore(sessionManager.getKeyStore(), KeyStoreManager.KEY_PASSWORD);

            com.rsa.jsse.TrustManagerFactoryAdapter trustManagerFactory =
                com.rsa.jsse.TrustManagerFactoryAdapter.create(pathValidationAlgorithm.toString(), coreContext);
            if (params.getTruster() != null) {
                PKIXBuilderParameters pkixParams = buildPkixParameters();
                OCSPParameters ocspParams = buildOcspParameters();
                
                // A truster that yields neither CRLs nor OCSP responders is an error here; it does
                // not fall back to the plain trust store.
                if (pkixParams == null && ocspParams == null) {
                    throw new Exception("The Truster must use OCSP or CRLs");
                }
                
                // OCSP takes precedence and wraps the CRL parameters when there are any. Without
                // CRLs, a fresh PKIX parameter set is built from the trust store so that OCSP
                // still has trust anchors.
                if (ocspParams != null) {
                    if (pkixParams == null)
                        pkixParams = new PKIXBuilderParameters(trustSettings.getStore(), null);
    
                    CertPathWithOCSPParameters certPathParams = new CertPathWithOCSPParameters(pkixParams, ocspParams);
                    CertPathTrustManagerParameters trustParams = new CertPathTrustManagerParameters(certPathParams);
                    trustManagerFactory.initWithParameters(trustParams);
                } else if (pkixParams != null) { 
                    // we can get here if we have a PKIX with Crls Truster
                    CertPathTrustManagerParameters trustParams = new CertPathTrustManagerParameters(pkixParams);
                    trustManagerFactory.initWithParameters(trustParams);
                }
              
            } else {
                trustManagerFactory.initWithKeyStore(trustSettings.getStore());
            }
            this.jsseContext.init(keyManagerFactory.getKeyManagers(),
                                  trustManagerFactory.getTrustManagers(),
                                  randomSource.getRandom(),
                                  crlSettings.getParameterSpecs());
            // installSessionCache runs both here and from setSessionCache, so the external cache
            // takes effect whichever of the two happens last.
            installSessionCache();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Requires the truster to be an IntegratedCertJVerifier whose CertJ object has the PKIX cert
     * path provider registered, and fails otherwise. Every CRL in the CertJ database is gathered
     * by walking firstCRL and then nextCRL. With no CRLs it returns null, meaning CRL checking is
     * not in use. Otherwise the result uses the trust store as anchors, adds the CRLs as a
     * Collection cert store and turns revocation checking on. With two CRLs, the first is added
     * before the loop, the loop adds the second, and the following null ends it.
     */
    private PKIXBuilderParameters buildPkixParameters() {
        try {   
            IntegratedCertJVerifier verifier = ((IntegratedCertJVerifier) params.getTruster());
            CertJIntegrator certJIntegrator = verifier.getCertJIntegrator();
            if (!certJIntegrator.getCertJObject().isProviderRegistered(new PKIXCertPath("PKIX Cert Path"), 3)) { 
                throw new RuntimeException("Only PKIX based cert path validation supported");            
            }
           
            Collection crlList = new ArrayList();
            DatabaseService database = certJIntegrator.getDatabaseService();
            
            com.rsa.certj.cert.X509CRL crl = database.firstCRL();
               
            if (crl == null)
                return null;
            
            crlList.add(toX509CRL(crl));
            boolean done = false;
            do {
                crl = database.nextCRL();
                if (crl != null)
                    crlList.add(toX509CRL(crl));
                else
                    done = true;
            } while (!done);
    
            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustSettings.getStore(), null);
            pkixParams.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlList)));
            pkixParams.setRevocationEnabled(true);
            return pkixParams;
          } catch(Throwable t) {
              throw sneakyThrow(t);
          }
    }

    /**
     * Returns null when no OCSP responders are found. Otherwise it validates each responder and
     * emits one configuration per destination URL, so two responders with two URLs and one URL
     * yield three entries.
     */
    private OCSPParameters buildOcspParameters() {
        OCSPResponderInternal[] responders = findOcspResponders();
        if (responders == null)
            return null;
            
        List<OCSPResponderConfig> responderList = new ArrayList<OCSPResponderConfig>();
        for (int i=0; i<responders.length; i++) {
            validateResponder(responders[i]);
            for (int j=0; j < responders[i].getDestList().length; j++) {
                responderList.add(buildResponderConfig(responders[i], j));
            }
        }
        return new OCSPWithRespondersParameters(responderList);
    }
    
    /**
     * Reads CertJ internals by reflection. It binds service type 2, calls the non-public
     * getProviderAt with index 0, and scans that provider's declared fields for a value whose
     * class is the CertJ OCSP class. It then reads that object's private responders array. Running
     * out of fields means there is no OCSP and returns null, and so does any exception along the
     * way.
     */
    private OCSPResponderInternal[] findOcspResponders() {
        try {  // Reads the OCSP responders from the CertJ verification provider by reflection
            
            IntegratedCertJVerifier  verifier = ((IntegratedCertJVerifier) params.getTruster());
            CertJIntegrator certJIntegrator = verifier.getCertJIntegrator();
            Service verifierService = certJIntegrator.getCertJObject().bindServices(2);
            
            Method methodGetProviderAt =
                Service.class.getDeclaredMethod("getProviderAt", new Class[] {
                        int.class
                });
            methodGetProviderAt.setAccessible(true);
            Object providerCertVerify = methodGetProviderAt.invoke(verifierService,new Object[] {0});
            Field[] fields =  providerCertVerify.getClass().getDeclaredFields();
            Object ocsp = null;
            boolean noOcsp = false;
            int i = 0;
            do {
                if (i == fields.length) {
                    noOcsp = true;
                    break;
                }
                fields[i].setAccessible(true);
                ocsp = fields[i].get(providerCertVerify);
                if (ocsp.getClass().getName().equals("com.rsa.certj.provider.revocation.ocsp.OCSP")) {
                    break;
                }
                i++;
            } while(true); 
            if (noOcsp)
                return null;
            Field responder = ocsp.getClass().getDeclaredField("responders");
            responder.setAccessible(true);
            return (OCSPResponderInternal[]) responder.get(ocsp);
        } catch(Exception e) {
            return null;
        } 
    }
    
    private void installSessionCache() {
        // A no-op until the JSSE context, the cache and its id all exist. Only the server session
        // context receives the external cache.
        if (jsseContext != null && sessionCache != null && sessionCacheId != null) {
            SessionContextImpl sessionContext =
                (SessionContextImpl) jsseContext.getServerSessionContext();
                            
            SessionCacheAdapter adapter = new SessionCacheAdapter(sessionCache);
            sessionContext.setExternalCache(sessionCacheId, adapter);
        }
    }
    
    /**
     * Synchronized so that concurrent callers build the JSSE context only once; resetJsseContext
     * uses the same lock.
     */
    public synchronized com.rsa.jsse.SSLContextAdapter getJsseContext() {
        if (jsseContext == null) {
            initJsse();
        }
        return jsseContext;
    }

    public void setParams(SSLParams params) {
        this.params = params;
    }
    
    /**
     * The id and cache are stored first so that installSessionCache sees both. If the JSSE context
     * is not built yet, initJsse installs them later.
     */
    public void setSessionCache(byte[] id, SSLSessionCache cache) {
        sessionCacheId = id;
        sessionCache = cache;
        installSessionCache();
    }

    /* Drops the JSSE context so that it is built again on next use */
    synchronized void resetJsseContext() {
        jsseContext = null;
    }
    
    /**
     * Each call re-initializes the verifier settings with the server session context and sets
     * clientMode to false, so the last factory requested decides clientMode.
     */
    public SSLServerSocketFactory getServerSocketFactory() {
        com.rsa.jsse.SSLContextAdapter context = getJsseContext();
        verifierSettings.initialize(params, jsafeProvider, context.getServerSessionContext(), false);
        clientMode = false;
        return context.getServerSocketFactory();
    }
    
    /**
     * Counterpart of the server getter: it uses the client session context and sets clientMode to
     * true.
     */
    public SSLSocketFactory getClientSocketFactory() {
        com.rsa.jsse.SSLContextAdapter context = getJsseContext();
        verifierSettings.initialize(params, jsafeProvider, context.getClientSessionContext(), true);
        clientMode = true;
        return context.getSocketFactory();
    }    

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails at run time and the original
        // throwable leaves unchanged. Callers write throw sneakyThrow(...) only to satisfy the
        // compiler's flow analysis.
        throw (T) thrown;
    }
            
    /**
     * Cache key for core contexts. The no-argument form marks the default context and leaves the
     * other fields null. The three-argument form resolves each null argument to a provider default
     * and translates the public enums into their JSSE counterparts.
     */
    private static class ContextKey {
        public final FIPS140Mode fipsMode;
        public final com.rsa.jsse.FIPS140Role fipsRole;
        public final com.rsa.jsse.SuiteBMode suiteBMode;
        public final boolean defaultContext;
        
        public ContextKey() {
            this.fipsMode = null;
            this.fipsRole = null;
            this.suiteBMode = null;
            this.defaultContext = true;
        }
        
        public ContextKey(com.rsa.ssl.FIPS140Mode fipsMode, FIPS140Role fipsRole,
                 SuiteBMode suiteBMode) {
            // The mode stored here is the JSSE FIPS140Mode, looked up by the numeric value of the
            // public mode.
            this.fipsMode = (fipsMode != null) ? FIPS140Mode.lookup(fipsMode.getValue())
                    : FipsProvider.getDefaultMode();
            this.fipsRole = (fipsRole != null) ? com.rsa.jsse.FIPS140Role
                    .lookup(fipsRole.getValue()) : FipsProvider.getDefaultRole();
            this.suiteBMode = (suiteBMode != null) ? new com.rsa.jsse.SuiteBMode(
                    securityLevelMap.get(suiteBMode.getSecurityLevel()),
                    enforcementLevelMap.get(suiteBMode.getEnforcementLevel()))
                    : com.rsa.jsse.SuiteBMode.NON_SUITEB_MODE;
            this.defaultContext = false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof ContextKey != true) {
                return false;
            }
            
            ContextKey other = (ContextKey) obj;
            
            if (this.defaultContext && other.defaultContext) {
                // Two default keys are equal; their other fields are unset
                return true;
            }
            
            if (this.defaultContext != other.defaultContext) {
                return false;
            }
            
            // Mode and role are compared with != rather than equals, so two keys match only when
            // they hold the same instances.
            if (this.fipsMode != other.fipsMode) {
                return false;
            }
            
            if (this.fipsRole != other.fipsRole) {
                return false;
            }
            
            // Suite B modes are compared by their two levels rather than as objects, so separately
            // constructed modes with equal levels match.
            if (this.suiteBMode.getSecurityLevel() != other.suiteBMode.getSecurityLevel()) {
                return false;
            }
            
            if (this.suiteBMode.getEnforcementLevel() != other.suiteBMode.getEnforcementLevel()) {
                return false;
            }
        
            return true;
        }

        @Override
        public int hashCode() {
            // All default keys hash to 1. Other keys add up the hashes of the four values that
            // equals compares.
            if (this.defaultContext) {
                return 1;
            }
            int hash = this.fipsMode.hashCode();
            hash += this.fipsRole.hashCode();
            hash += this.suiteBMode.getSecurityLevel().hashCode();
            hash += this.suiteBMode.getEnforcementLevel().hashCode();
            return hash;
        }
    }    
}
