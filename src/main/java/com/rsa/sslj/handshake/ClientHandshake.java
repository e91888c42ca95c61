package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsse.FipsSupport;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.SSLException;

/**
 * This class provides the context for a client-side session. It handles the
 * handshake messages specific to an SSL client. It also preserves an SSL
 * client's current state, so that it can determine which messages are expected
 * next.
 */
public final class ClientHandshake extends HandshakeProtocol {

    /** The certificate chain sent in the client Certificate message. */
    private X509Certificate[] serverCertificates;

    /** Whether the server has requested a client certificate. */
    private boolean           certificateRequested;

    /** The protocol version offered in the ClientHelloMessage. */
    private ProtocolVersion   selectedEntry;

    /**
     * This is used to determine whether or not the client needs to perform
     * additional Suite B constraint checking.
     */
    private boolean           suiteBActive;

    /** Suite B Mode: configured mode. */
    private final SuiteBMode  suiteBMode;

    /** Suite B Mode: whether the configured mode is supported. */
    private final boolean     suiteBSupported;

    /**
     * Creates an instance of ClientHandshake.
     * 
     * @param handshakeContext
     *            the handshake context.
     * @param sessionParams
     *            the session parameters.
     * @param h
     *            the peer host.
     * @param p
     *            the peer port.
     * @param s
     *            the byte data handed to the base handshake.
     */
    public ClientHandshake(RecordLayer handshakeContext,
            BaseSSLContext sessionParams, String h, int p, byte[] s) {
        // The final false is passed through to the base handshake unchanged; the Suite B fields
        // below are read once here and fixed for the lifetime of this object.
        super(handshakeContext, sessionParams, h, p, s, false);
        // A later change to the configuration is not seen by this handshake.
        suiteBMode = sessionParams.getConfig().suiteBMode;
        suiteBSupported = SuiteBModes.isSuiteBMode(suiteBMode);
    }

    /**
     * Ensure that the ECDSA Certificate type is included in the given list of
     * client certificate types.
     * 
     * @param certTypes
     *            the list of client certificate types.
     */
    private void requireEcdsaCertificates(final ClientCertificateType[] certTypes) {
        // Callers must pass a non-null array; processCertificateRequest rejects a null type list
        // before it gets here.
        final boolean isEcdsa = Arrays.asList(certTypes)
                .contains(ClientCertificateType.ECDSA);

        if (!isEcdsa) {
            // Alert 40 is handshake_failure. The check runs on the server's list before that list
            // is narrowed to ECDSA only.
            throw new SslErrorException(
                    "For Suite B mode, ECDSA certificates are required", 40);
        }
    }

    /**
     * loadKeyPair
     * <P>
     * Load the pair for use in SSL.
     * 
     * @param keyTypes
     *            The list of key types required by the server.
     * @param certificateAuthorities
     *            the accepted certificate authorities.
     * @param sigAlgs
     *            supported signature algorithms.
     */
    private void loadKeyPair(ClientCertificateType[] keyTypes,
            Principal[] certificateAuthorities,
            SignatureScheme[] sigAlgs)
            throws InvalidKeyException {
        // When no alias matches, none of the key fields are touched and the session gets no
        // certificates.
        clientAlias = chooseClientAlias(keyTypes, certificateAuthorities, sigAlgs, protocolCode);

        if (clientAlias != null) {
            peerCertificates = sslContext.getCertificateChain(clientAlias);
            localPublicKey = sslContext.getPublicKey(clientAlias);
            localPrivateKey = sslContext.getPrivateKey(clientAlias);

            // Private key validation runs only when the security property enables it. A failure
            // aborts the handshake before the chain is recorded in the session.
            if (SslSecurityProperties.isValidatePrivateKey()) {
                if (!Assurance.isValidPrivateKey(localPrivateKey)) {
                    throw new SslRuntimeException(
                            "Private key validity check failed");
                }
            }

            // The session keeps the chain that was actually loaded, so resumed sessions report the
            // same local certificates.
            currentSession.setPeerCertificates(peerCertificates);
        }
    }

    /**
     * This is used to determine if the given set level of security uses
     * dual keys.
     * 
     * @param securityLevel
     *            the required level of security.
     * @return true if the security level uses two keys. This is in the case of
     *         Suite B mode 128 / 192 or 192 /128. False if any other security
     *         level.
     */
    public static boolean isDualLevel(SuiteBMode.SecurityLevel securityLevel) {
        // Only the two mixed levels count. LEVEL_128 or LEVEL_192 on its own returns false.
        return (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128_AND_192
                || securityLevel == SuiteBMode.SecurityLevel.LEVEL_192_AND_128);
    }

    /**
     * Verification for secure renegotiation in response to a ServerHello.
     * 
     * In the case of a secure renegotiation being started, this method ensures
     * that a renegotiation_info extension with the expected value is received
     * in the ServerHello. In the case of an insecure renegotiation being
     * started, this method ensures no renegotiation_info extension is received
     * in the ServerHello.
     * 
     * @param serverHello
     *            the {@link ServerHello} being processed.
     */
    private void verifyRenegotiationInfo(final ServerHello serverHello) {

        final RenegotiationInfoExtension renegotiationInfoExtension = (RenegotiationInfoExtension) serverHello
                .createExtension(ExtensionType.RENEGOTIATION_INFO
                        .getIntValue());

        if (renegotiationInfoExtension != null) {

            // A non-empty clientFinished means this is a renegotiation. A renegotiation that
            // started out insecure must not be upgraded by the server partway through.
            if (clientFinished.length > 0
                    && !secureRenegotiation) {
                throw new SslErrorException(
                        "Legacy renegotiation handshake failed due to server "
                                +
                                "supplying unexpected renegotiation_info "
                                +
                                "extension", 40);
            }

            // From here on every later renegotiation on this connection must carry the extension.
            secureRenegotiation = true;

            // Construct clientverifyData and compare it here.
            final byte[] clientVerifyData = new byte[clientFinished.length
                    + serverFinished.length];

            // The expected value is the previous client verify data followed by the server verify
            // data. With 12 bytes on each side it is 24 bytes. On an initial handshake both are
            // empty, so the extension must be empty too.
            System.arraycopy(clientFinished, 0, clientVerifyData, 0,
                    clientFinished.length);

            System.arraycopy(serverFinished, 0, clientVerifyData,
                    clientFinished.length, serverFinished.length);

            final byte[] receivedValue = renegotiationInfoExtension
                    .getClientVerifyData();

            // A null received value never equals the built array, so it is rejected the same way
            // as a wrong value.
            if (!Arrays.equals(receivedValue, clientVerifyData)) {
                throw new SslErrorException(
                        "Received renegotiation_info extension with"
                                + " incorrect value", 40);
            } else {
                if (Debug.packet) {
                    Debug.println("Received valid renegotiation_info"
                            + " extension from server");
                }
            }
        }
        else {
            // Server didn't send renegotiation_info... is it a failure?
            if (clientFinished.length == 0) { // Initial handshake
                // On the initial handshake a missing extension is fatal only when the property
                // requires an updated peer; otherwise the handshake stays insecure.
                if (SslSecurityProperties.isClientRequireUpdatedPeer()) {
                    throw new SslErrorException(
                            "Initial handshake failed due to server not"
                                    + " supplying required renegotiation_info "
                                    + "extension", 40);
                }
            }
            else { // Secure renegotiation handshake : fail
                // A legacy (insecure) renegotiation may still go ahead without the extension.
                if (secureRenegotiation) {
                    throw new SslErrorException(
                            "Secure renegotiation handshake failed due to "
                                    + "server not supplying required "
                                    + "renegotiation_info extension", 40);
                }
            }
        }
    }

    /**
     * Creates and sends a ClientHelloMessage.
     */
    private void sendClientHello() {

        // An empty session ID asks for a full handshake.
        byte[] sessionId = new byte[0];

        // Without both a peer name and a port there is no key for the session cache, so resumption
        // is never tried.
        if (peerName != null && peerPort != -1) {
            SessionContextImpl sessionCache = (SessionContextImpl) sslContext
                    .getClientSessionContext();

            // Try to retrieve the session from the cache
            final SessionEntry session = sessionCache.getSessionByAddress(
                    peerName, peerPort);

            // A cached session is offered only if its protocol and cipher suite are still enabled.
            // Otherwise the server could pick something this client no longer accepts.
            if (session != null && session.isValid()
                    && enabledProtocols.contains(session.getProtocolVersion())
                    && cipherSuites.contains(session.getSuite())) {
                currentSession = session;
                resumed = true;
                sessionId = currentSession.getId();
            }
        }

        // Offer the last enabled protocol
        selectedEntry = (ProtocolVersion) enabledProtocols.get(enabledProtocols.size() - 1);
        // This random is also used for ServerKeyExchange signature checking and for the master
        // secret, so it must be set before either step.
        clientRandom = HelloMessage.createRandom(sslContext.getRandom());
        // clientFinished decides the message form: empty adds the SCSV, non-empty adds a
        // renegotiation_info extension.
        sendHandshakeMessage(
                new ClientHelloMessage(selectedEntry.getCode(),
                        clientRandom, sessionId, cipherSuites, peerName,
                        suiteBMode, clientFinished));

        handshakeState = 2;
    }

    /**
     * Creates a signed CertificateVerify.
     */
    private void sendCertificateVerify() {
        try {
            // The handshake digest is taken at this moment. The call order in runKeyExchangeSteps
            // therefore decides which messages the signature covers.
            sendHandshakeMessage(
                    new CertificateVerify(localPrivateKey,
                            sslContext.getRandom(),
                            handshakeMessages.toByteArray(), protocolVersion,
                            masterSecret, sessionInfo, jceProvider, sslContext
                                    .getParameterSpecs()));
        } catch (GeneralSecurityException gse) {
            // Alert 42 is bad_certificate.
            throw new SslErrorException(
                    "Error signing certificate for verification ", gse,
                    42);
        }
    }

    /**
     * Creates a ClientKeyExchange message.
     */
    private void sendClientKeyExchange() {
        KeyExchangeBase clientKeyExchange = null;

        SecureRandom random = sslContext.getRandom();
        if (keyExchange == CipherSuite3.KeyExchange.RSA) {
            RsaClientKeyExchange rke = new RsaClientKeyExchange(
                    selectedEntry.getCode(), random,
                    seedMaterial, peerPublicKey, jceProvider, protocolCode);

            clientKeyExchange = rke;
            premasterSecret = rke.getPremasterSecret();
        }
        else if (keyExchange == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {

            // Use the static DH keys when a DH certificate was sent
            final boolean matchingDh = serverCertificates != null
                    && serverCertificates.length != 0
                    && staticDh
                    && serverCertificates[0].getPublicKey().getAlgorithm()
                            .startsWith("Diffie")
                    && (((DHPublicKey) sslContext.getPublicKey(clientAlias))
                            .getParams().getG().equals(dhG)
                    && ((DHPublicKey) sslContext.getPublicKey(clientAlias))
                            .getParams().getP().equals(dhP));

            // For static DH no public value is sent. This constructor leaves the encoded value
            // null, so the message body is empty.
            if (matchingDh) {
                clientKeyExchange = new DHClientKeyExchange(jceProvider);
                premasterSecret = DhKeyExchange.computeSecret(
                        (DHPrivateKey) localPrivateKey,
                        (DHPublicKey) peerPublicKey,
                        jceProvider);
            }
            else {
                // The ephemeral key pair uses the parameters taken from ServerKeyExchange, so
                // processServerKeyExchange must have run first.
                DHClientKeyExchange keyExchange = new DHClientKeyExchange(
                        dhG, dhP, dhQ, random, seedMaterial, jceProvider);

                clientKeyExchange = keyExchange;
                premasterSecret = keyExchange
                        .computeSharedSecret((DHPublicKey) peerPublicKey);
            }
            stripPremasterLeadingZeros();
        }
        else if (keyExchange == CipherSuite3.KeyExchange.ECDH) {
            // Use the static EC keys when an EC certificate on the
            // negotiated curve was sent
            final boolean matchingEc = serverCertificates != null
                    && serverCertificates.length != 0
                    && staticEcdh
                    && serverCertificates[0].getPublicKey().getAlgorithm()
                            .equals("EC")
                    && ecParams == NamedCurve.fromPublicKey(sslContext
                            .getPublicKey(clientAlias));

            // For static ECDH no public point is sent; the certificate key is used directly.
            if (matchingEc) {
                clientKeyExchange = new EcKeyExchange(jceProvider);
                premasterSecret = EcKeyUtil.deriveSecret(
                        peerPublicKey,
                        localPrivateKey, jceProvider);
            }
            else {
                // The ephemeral key is generated on the curve the server named in
                // ServerKeyExchange.
                EcKeyExchange keyExchange = new EcKeyExchange(
                        ecParams, random, seedMaterial, jceProvider);

                clientKeyExchange = keyExchange;
                premasterSecret = keyExchange
                        .deriveSecret(peerPublicKey);
            }
        }
        else if (keyExchange == CipherSuite3.KeyExchange.PSK) {
            // Obtain client identity and secret key
            final ByteArrayPair pskIdentityAndKey = sslContext.getPskKeyManager()
                    .getPSKID(0);

            // Create client key exchange message containing identity
            final PskClientKeyExchange keyExchange = new PskClientKeyExchange(
                    pskIdentityAndKey.getFirst());

            // Generate the pre-master secret from the key
            premasterSecret = keyExchange
                    .encodeIdentity(pskIdentityAndKey.getSecond());
            // For PSK the secret is derived only from the first identity of the PSK key manager.
            clientKeyExchange = keyExchange;
        }
        else {
            // Alert 40. Nothing has been sent yet for this step when this is thrown.
            throw new SslErrorException(
                    "Unknown/unsupported key exchange algorithm", 40);
        }

        // Every branch above sets premasterSecret; runKeyExchangeSteps reads it straight after
        // this returns.
        sendHandshakeMessage(clientKeyExchange);
    }

    /**
     * Sends a client certificate message.
     */
    private void sendClientCertificate() {
        // From here on this field holds the chain chosen by loadKeyPair. The static DH/EC choices
        // and the CertificateVerify decision read it, so those paths apply only after a
        // certificate request.
        serverCertificates = peerCertificates;
        // Without a certificate in SSLv3 only a no_certificate warning is
        // sent; otherwise the (possibly empty) certificate message is sent.
        if (serverCertificates != null
                && serverCertificates.length != 0
                || protocolVersion != ProtocolVersion.SSL_V3) {
            // In TLS a message is sent even when no certificate was found.
            sendHandshakeMessage(new CertificateMessage(serverCertificates));
            return;
        }
        // This is a warning-level alert (level 1) with code 41, no_certificate, which exists only
        // in SSLv3.
        engine.sendAlert(1, 41);
    }

    /**
     * 
     * ChooseClientAlias
     * <P>
     * Determines the client alias.
     * 
     * @param keyTypes
     *            List of supported keyTypes
     * @param issuers
     *            List of supported certificate authorities.
     * @param signatureAlgorithms
     *            list of signature hash algorithms accepted by the server
     * @param protocolVersion
     *            The protocol version.
     * 
     * @return the cert alias, or null if none matches.
     */
    String chooseClientAlias(final ClientCertificateType[] keyTypes,
            final Principal[] issuers,
            final SignatureScheme[] signatureAlgorithms,
            final int protocolVersion) {

        // Iterate on the client certificate types
        // until we find the first key alias matching a candidate
        for (int i = 0; i < keyTypes.length; i++) {
            // The order of types in the request decides preference; the first alias that passes
            // all checks wins.
            ClientCertificateType certType = keyTypes[i];

            // Without a static DH suite, skip the DH certificates
            if (!staticDh
                    && (certType == ClientCertificateType.DH_DSA || certType == ClientCertificateType.DH_RSA)) {
                continue;
            }

            // Without a static ECDH suite, skip the ECDH certificates
            if (!staticEcdh
                    && (certType == ClientCertificateType.ECDH_ECDSA || certType == ClientCertificateType.ECDH_RSA)) {
                continue;
            }

            String keyType = certType.getKeyAlgorithm();

            // A key manager that has nothing for this key type returns null, which moves on to the
            // next type.
            String[] aliases = sslContext.getKeyManager().getClientAliases(
                    keyType, issuers);

            if (aliases != null) {
                // Iterate on the corresponding valid key/chain aliases
                for (int j = 0; j < aliases.length; j++) {
                    X509Certificate[] publicCert = sslContext
                            .getCertificateChain(aliases[j]);
                    // An alias without a chain is skipped rather than failing the handshake.
                    if (publicCert != null) {
                        // Validate that alias conforms to Suite B
                        // constraints.
                        if (suiteBActive) {
                            // Get the curve type of alias's public key.
                            final NamedCurve curveType = NamedCurve
                                    .fromPublicKey(EcKeyUtil
                                            .toEcPublicKey(
                                                    publicCert[0].getPublicKey(),
                                                    jceProvider));
                            // Under Suite B, 128-bit suites accept only P-256 keys and all other
                            // suites accept only P-384 keys.
                            if (negotiatedSuite.isSuiteB128()) {
                                if (curveType != NamedCurve.P256) {
                                    continue;
                                }
                            } else if (curveType != NamedCurve.P384) {
                                continue;
                            } // ends if
                        } // ends if

                        String signAlg = SignatureAlgorithmName
                                .normalize(publicCert[0]
                                        .getSigAlgName());

                        final String certPublicAlgName = publicCert[0]
                                .getPublicKey()
                                .getAlgorithm();

                        // A DH certificate, or an EC certificate allowed for
                        // key agreement, is returned without checking the
                        // signature algorithm
                        if (publicCert[0].getPublicKey().getAlgorithm()
                                .startsWith("Diffie")
                                || publicCert[0].getPublicKey().getAlgorithm()
                                        .equals("EC")
                                && CertPathTrustManager.isKeyUsageSet(
                                        publicCert[0].getKeyUsage(), 4)) {
                            // These aliases are returned without setting sessionInfo, since no
                            // CertificateVerify is sent for them.
                            return aliases[j];
                        }

                        // Prefer the signature algorithm of the certificate,
                        // else take the first one matching its key type
                        int indexFound = Arrays.asList(signatureAlgorithms).indexOf(
                                SignatureScheme.fromAlgorithmName(signAlg));
                        if (indexFound <= -1
                                || !signatureAlgorithms[indexFound]
                                        .matchesKeyType(certPublicAlgName)) {
                            indexFound = -1;
                            for (int ind = 0; ind < signatureAlgorithms.length; ind++) {
                                if (signatureAlgorithms[ind]
                                        .matchesKeyType(certPublicAlgName)) {
                                    indexFound = ind;
                                    break;
                                }
                            }
                        }
                        // For TLS 1.2 and above the scheme is recorded for CertificateVerify.
                        // Older versions leave sessionInfo as it was.
                        if (indexFound != -1) {
                            // From TLS 1.2
                            if (protocolVersion > ProtocolVersion.TLS_V1_1.getCode()) {
                                // Save for later
                                sessionInfo = signatureAlgorithms[indexFound];
                            }
                            return aliases[j];
                        }
                    }
                }
            }
        }
        // Null means no usable certificate; loadKeyPair then loads nothing.
        return null;
    }

    /**
     * Handles a warning no_renegotiation alert while a renegotiation_info
     * extension is expected by rewinding to the initial state.
     */
    @Override
    public void processAlert(int alertLevel, int alertDescription) {
        // Only the (1, 100) pair, and only while renegotiation_info is expected, resets state
        // here. Every other pair goes to the base class.
        if (alertLevel == 1
                && alertDescription == 100
                && renegotiationPending) {
            // Server declined the renegotiation: rewind to initial handshake
            handshakeState = 0;
            handshakeInProgress = false;
            handshakeMessages = null;
            currentSession = null;
        } else {
            super.processAlert(alertLevel, alertDescription);
        }
    }

    /**
     * Receives and processes a helloRequest from the server.
     * 
     * @param message
     *            the received message.
     */
    @Override
    void processHelloRequest(HelloRequestMessage message) {
        // A request received while a handshake is running is ignored
        if (!handshakeInProgress) {
            // The reply depends on whether renegotiation is enabled on the context and on the
            // negotiated version.
            if (engine.isRenegotiationEnabled()) {
                if (secureRenegotiation) {
                    // If secure renegotiation, we start legitimately
                    startHandshake(enabledProtocols, cipherSuites,
                            sessionCreation);
                }
                else if (this.protocolCode == ProtocolVersion.SSL_V3.getCode()) {
                    // Insecure renegotiation is not permitted in SSL3
                    throw new SslErrorException(
                            "Legacy (Insecure) Renegotiation is not permitted",
                            40);
                }
                else {
                    // Reply with a no_renegotiation warning
                    engine.sendAlert(1, 100);
                }
            }
            else {
                // Ignored in SSL3, otherwise reply with a no_renegotiation
                // warning
                if (this.protocolCode > ProtocolVersion.SSL_V3.getCode()) {
                    // SSLv3 has no no_renegotiation alert, so in SSLv3 the request is silently
                    // dropped.
                    engine.sendAlert(1, 100);
                }
            }
        }
    }

    /**
     * Receives and processes a serverHello from the server.
     * 
     * @param message
     *            the received message.
     */
    @Override
    void processServerHello(ServerHello message) {
        // Set the expected renegotiation_info as secure flag as not expected.
        renegotiationPending = false;

        // If a ServerHello is not received with renegotiation_info,
        // raise a fatal handshake failure alert where required.
        verifyRenegotiationInfo(message);

        // verifyRenegotiationInfo runs first, so a bad extension aborts the handshake before any
        // of this state is replaced.
        // ServerHello keeps the server random in its clientRandom field and the session id in
        // serverRandom (see ServerHello.read).
        serverRandom = message.getClientRandom();
        byte[] serverSessionId = message.getServerRandom();
        this.protocolCode = message.getProtocolVersion();
        this.protocolVersion = ProtocolVersion.fromCode(this.protocolCode);

        // The server must pick a version this client enabled.
        if (!enabledProtocols.contains(protocolVersion)) {
            throw new SslErrorException(
                    "Client does not support server chosen protocol: "
                            + protocolVersion, 40);
        }

        // The record layer switches version before the cipher suite checks below; a later failure
        // still aborts the handshake.
        this.engine.setProtocolVersion(this.protocolVersion);

        // Retrieve the chosen cipher and the corresponding key exchange info.
        this.negotiatedSuite = CipherSuite2.getById(message.getCipherSuiteBytes());
        // An ID unknown to CipherSuite2 gives null and is reported as no shared cipher.
        if (this.negotiatedSuite == null) {
            throw new SslErrorException("No shared ciphers", 40);
        }

        // Prevent illegal protocol / cipher suite combination
        if (this.negotiatedSuite.isSuiteBFlag()) {
            // Alert 47 is illegal_parameter. GCM suites are only accepted with TLS 1.2 or later.
            if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) < 0) {
                throw new SslErrorException("GCM ciphers not valid for"
                        + " protocol versions less than TLSv1.2", 47);
            }
        }

        keyExchange = negotiatedSuite.getKeyExchange().getKeyExchange();
        staticDh = negotiatedSuite.getKeyExchange()
                .isStaticDiffieHellman();
        staticEcdh = negotiatedSuite.getKeyExchange().isStaticEcdh();

        // Check to make sure it's in the list that we advertised to the server.
        if (!cipherSuites.contains(negotiatedSuite)) {
            throw new SslErrorException(
                    "Client does not support server chosen cipher suite.", 40);
        }

        // A different session ID from the server means it refused to resume, and a full handshake
        // follows.
        if ((currentSession != null)
                && (!Arrays.equals(currentSession.getId(), serverSessionId))) {
            resumed = false;
        }

        if (resumed) {
            if (Debug.isSession()) {
                Debug.println("***Existing session Session Id", currentSession
                        .getId(), true);
                Debug.println("Protocol: " + protocolVersion);
                Debug.println("Cipher Suite: " + negotiatedSuite.getName());
            }

            // copy over extension-specific data.

            final HelloExtension ems = currentSession
                    .getExtension(ExtensionType.TRUNCATED_HMAC);
            // Extension state comes from the cached session, because a resuming server may not
            // repeat these extensions.
            if (ems != null) {
                sessionTicket = (EmptyExtension) ems;
            }

            // Max fragment extension
            final MaxFragmentLengthExtension mfext = (MaxFragmentLengthExtension) currentSession
                    .getExtension(ExtensionType.MAX_FRAGMENT_LENGTH);

            if (mfext != null) {
                engine.setMaxFragmentSize(mfext.getFragmentLength());
            }

            // rebuild cipher info from stored data
            masterSecret = currentSession.getMasterSecret();
            // The keys come from the stored master secret; no key exchange takes place on this
            // path.
            deriveKeys();

            handshakeState = 100;
        }
        else if (!this.sessionCreation) {
            // With new sessions disallowed, only a resumption can complete; anything else fails
            // with alert 47.
            throw new SslErrorException(
                    new SSLException(
                            "Handshake cannot be completed,"
                                    + " as new session cannot be started"),
                    47);
        }
        else {
            // The new session takes the server's session ID, so it can be found again by address
            // for a later resumption.
            currentSession = SessionEntry.create(
                    protocolCode, negotiatedSuite, serverSessionId, peerName, peerPort);

            // Check whether the Suite B constraints apply to this suite.
            suiteBActive = SuiteBModes.appliesTo(suiteBMode, negotiatedSuite);

            // A Suite B suite that matches none of these four checks leaves the connection status
            // unset.
            if (suiteBActive) {
                // Strict Suite B connection
                if (this.negotiatedSuite.isStrictSuiteB128()) {
                    currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_128);
                } else if (this.negotiatedSuite.isStrictSuiteB192()) {
                    currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_192);
                } else if (this.negotiatedSuite.isEcdsaAes128Cbc()) {
                    currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
                } else if (this.negotiatedSuite.isEcdsaAes256Cbc()) {
                    currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
                } // endif
            } else {
                currentSession.setConnectionStatus(
                        SuiteBMode.ConnectionStatus.NOT_SUITEB);
            }

            // The extension is stored in the session, so a resumption restores it (see the resumed
            // branch above).
            if (message.createExtension(ExtensionType.TRUNCATED_HMAC.getIntValue()) != null) {
                sessionTicket = new EmptyExtension();
                currentSession.putExtension(ExtensionType.TRUNCATED_HMAC, sessionTicket);
            }

            final MaxFragmentLengthExtension mfext = (MaxFragmentLengthExtension) message
                    .createExtension(ExtensionType.MAX_FRAGMENT_LENGTH
                            .getIntValue());

            if (mfext != null) {
                // The fragment length is stored for resumption and applied to the record layer at
                // once.
                currentSession.putExtension(ExtensionType.MAX_FRAGMENT_LENGTH, mfext);
                engine.setMaxFragmentSize(mfext.getFragmentLength());
            }

            // The next expected state depends on the strong flag and, for strong suites, on
            // whether the key exchange is PSK.
            if (!this.negotiatedSuite.isStrongFlag()) {
                handshakeState = 11;
            }
            else if (keyExchange == CipherSuite3.KeyExchange.PSK) {
                handshakeState = 14;
            }
            else {
                handshakeState = 12;
            }
        }
    }

    /**
     * Receives and processes a certificateRequest from the server.
     * 
     * @param message
     *            the received message.
     */
    @Override
    void processCertificateRequest(CertificateRequest message) {
        // cast the types to an array of ClientCertificateTypes
        // These are the types that we WILL reply to,
        // the server can request more though.

        ClientCertificateType[] types = ClientCertificateType
                .fromCodes(message.getCertificateTypes());
        final Principal[] issuers = message.getAuthorities();

        SignatureScheme[] signatureAlgorithms = message
                .getSignatureAlgorithms();
        // When the server gives no signature_algorithms, the default supported list is used
        // instead.
        if (signatureAlgorithms == null) {
            // Use the default list when the server sent none
            signatureAlgorithms = SignatureScheme.getSupported();
        }

        if (types == null) {
            // Alert 40.
            throw new SslErrorException(
                    "Certificate acceptable type list empty", 40);
        }

        // Checks on SuiteBMode constraints
        if (suiteBActive) {
            // See if the server supports the right signature algorithms
            final List sigAlgs = Arrays
                    .asList(signatureAlgorithms);
            final boolean supportsEcdsaSha256 = sigAlgs
                    .contains(SignatureScheme.ECDSA_SHA256);
            final boolean supportsEcdsaSha384 = sigAlgs
                    .contains(SignatureScheme.ECDSA_SHA384);

            // Suite B 192-bit suites require ECDSA_SHA384 from the server; the list is then
            // narrowed to that one algorithm.
            if (negotiatedSuite.isSuiteB192()) {
                // 192 bit suites require SHA-384

                if (!supportsEcdsaSha384) {
                    throw new SslErrorException(
                            "For Suite B mode, "
                                    + "signatures-hash algorithms accepted by "
                                    + "the server doesn't match required "
                                    + "algorithms.", 40);
                }
                // Override the server's signature_algorithms
                // with what we actually require.
                signatureAlgorithms = new SignatureScheme[] { SignatureScheme.ECDSA_SHA384 };
                requireEcdsaCertificates(types);
                // Just remove the other certificate types.
                types = new ClientCertificateType[] { ClientCertificateType.ECDSA };
            } else if (negotiatedSuite.isSuiteB128()) {
                // For the SuiteB128 mode, keep SHA256 and SHA384 as far
                // as the server accepts them.

                final List certificateTypes = new ArrayList();

                if (!(supportsEcdsaSha256 || supportsEcdsaSha384)) {
                    throw new SslErrorException(
                            "For Suite B mode, "
                                    + "signatures-hash algorithms accepted by "
                                    + "the server doesn't match required "
                                    + "algorithms.", 40);
                }

                SignatureScheme preferredSignaureAlgorithm;

                // For example, if the server accepts both, the list is [ECDSA_SHA256,
                // ECDSA_SHA384], so chooseClientAlias falls back to SHA-256. If it accepts only
                // one, the list holds just that one.
                if (supportsEcdsaSha256 && supportsEcdsaSha384) {
                    certificateTypes.add(SignatureScheme.ECDSA_SHA256);
                    preferredSignaureAlgorithm = SignatureScheme.ECDSA_SHA384; // SHA384
                } else {
                    if (supportsEcdsaSha256) {
                        preferredSignaureAlgorithm = SignatureScheme.ECDSA_SHA256; // SHA256
                    } else {
                        preferredSignaureAlgorithm = SignatureScheme.ECDSA_SHA384; // SHA384
                    }
                }

                certificateTypes.add(preferredSignaureAlgorithm);

                // Override the server's signature_algorithms
                // with what we actually require.
                signatureAlgorithms = (SignatureScheme[]) certificateTypes
                        .toArray(new SignatureScheme[certificateTypes
                                .size()]);
                // The server must have listed ECDSA before the types are cut down to ECDSA only.
                requireEcdsaCertificates(types);
                // Just remove the other certificate types.
                types = new ClientCertificateType[] { ClientCertificateType.ECDSA };
            } // ends
        } // ends

        try {
            // Outside FIPS 140 mode an InvalidKeyException is dropped, and the handshake goes on
            // with whatever was loaded.
            loadKeyPair(types, issuers, signatureAlgorithms);
        } catch (InvalidKeyException ike) {
            if (FipsSupport.isInFIPS140Mode2()) {
                // In FIPS mode, never continue with an invalid key.
                throw new SslRuntimeException("Private key is invalid");
            }// END IF
        }// End IF
        // Once this is set, a Certificate message is sent even if no alias matched.
        certificateRequested = true;
        handshakeState = 14;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void processClientHello(ClientHelloMessage message) {
        // A client never accepts a ClientHello.
        unexpectedMessage(message.getMessageType());
    }

    /**
     * Signals that we wish to begin the SSL handshake protocol.
     * <P>
     * This may be called when a conversation begins, or to indicate that we
     * wish to renegotiate an existing secure connection.
     * 
     * @param enabledProtocols
     *            the protocols that this client will talk.
     * @param cipherSuites
     *            the cipher suites that the client is able to use.
     * @param sessionCreation
     *            whether a new session may be started.
     */
    @Override
    public void startHandshake(final List enabledProtocols,
            final List cipherSuites, final boolean sessionCreation) {
        // reset() runs first, so the fields assigned below are not cleared afterwards.
        reset();
        handshakeInProgress = true;

        // Set the protocols to be used in the handshake.
        this.enabledProtocols = new ArrayList(enabledProtocols);

        // Set the ciphers used in case they have changed since last time.
        this.cipherSuites = new ArrayList(
                cipherSuites);

        this.sessionCreation = sessionCreation;

        // A renegotiation expects a renegotiation_info extension.
        if (clientFinished.length > 0) {
            // A non-empty clientFinished means a renegotiation. An alert (1, 100) in processAlert can
            // then rewind the state.
            renegotiationPending = true;
        }
        sendClientHello();
    }

    /**
     * Not supported on the client side.
     */
    public void configure(final Set session) {
        // This is configuration for the server side only.
        throw new IllegalStateException();
    }

    /**
     * Not supported on the client side.
     */
    @Override
    public void setFlags(final boolean useClientAuth, final boolean needClientAuth) {
        // Client authentication flags apply to the server side only.
        throw new IllegalStateException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        // The base state is reset first; the client-only fields follow.
        super.reset();
        certificateRequested = false;
        serverCertificates = null;
        selectedEntry = null;
    }

    /**
     * Reports a pending CertificateVerify or ClientKeyExchange message as
     * unexpected.
     */
    @Override
    void onChangeCipherSpec() {
        // A pending CertificateVerify is reported ahead of a pending ClientKeyExchange.
        if (this.certificateVerify != null) {
            unexpectedMessage(this.certificateVerify.getMessageType());
        } else if (this.receivedClientKeyExchange != null) {
            unexpectedMessage(this.receivedClientKeyExchange.getMessageType());
        }
    }

    /**
     * Queues the processing of the server key exchange and the client key
     * exchange steps as a task.
     */
    @Override
    void prepareKeyExchange() {
        // The server key exchange must be handled before the client's reply, because it sets the
        // DH/EC parameters and the peer key that the reply uses.
        engine.queueTask(new Runnable() {
            @Override
            public void run() {
                processServerKeyExchange();
                runKeyExchangeSteps();
            }
        });
    }

    /**
     * Decode the ServerKeyExchange message and verify the signature.
     */
    void processServerKeyExchange() {
        // Without a ServerKeyExchange, peerPublicKey stays the key from the server certificate.
        if (receivedServerKeyExchange != null) {
            if (keyExchange == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {
                DhParamsMessage dhParamsMessage = (DhParamsMessage) receivedServerKeyExchange;
                dhG = dhParamsMessage.getDhParams().getGenerator();
                dhP = dhParamsMessage.getDhParams().getPrime();
                dhQ = dhParamsMessage.getDhParams().getSubgroupOrder();
            }
            else if (keyExchange == CipherSuite3.KeyExchange.ECDH) {
                EcParamsMessage ecParamsMessage = (EcParamsMessage) receivedServerKeyExchange;
                ecParams = ecParamsMessage.getNamedCurve();

                // Curve constraints of Suite B mode.
                if (suiteBActive) {
                    // Check that the ec parameters are in accordance with
                    // the Suite B mode.
                    final SuiteBMode.SecurityLevel securityLevel = suiteBMode
                            .getSecurityLevel();
                    // At this point peerPublicKey is still the certificate key; it is replaced
                    // only after the signature check.
                    final NamedCurve keyParams = NamedCurve.fromPublicKey(peerPublicKey);

                    // A 128-bit suite needs LEVEL_128 or a dual level, and both the named curve
                    // and the certificate key must be on P-256.
                    if (negotiatedSuite.isSuiteB128()) {
                        if (!((securityLevel == SuiteBMode.SecurityLevel.LEVEL_128
                                || isDualLevel(securityLevel))
                                && ecParams == NamedCurve.P256
                                && keyParams == NamedCurve.P256)) {
                            throw new SslErrorException(
                                    "ECDH key exchange "
                                            + "or peer certificate does not comply "
                                            + "to SuiteBMode "
                                            + SuiteBMode.SUITEB_MODE_128.toString(), 40);
                        }
                    } else if (!negotiatedSuite.isSuiteB192()) {
                        // Under active Suite B, a suite that is neither 128 nor 192 is always
                        // rejected.
                        throw new SslErrorException(
                                "ECDH key exchange does not comply to SuiteBMode"
                                        + suiteBMode.toString(), 40);
                    } else if (!((securityLevel == SuiteBMode.SecurityLevel.LEVEL_192
                            || isDualLevel(securityLevel))
                            && ecParams == NamedCurve.P384
                            && keyParams == NamedCurve.P384)) {
                        // A 192-bit suite needs LEVEL_192 or a dual level, with both curves on
                        // P-384.
                        throw new SslErrorException(
                                "ECDH key exchange "
                                        + "or peer certificate does not comply "
                                        + "to SuiteBMode "
                                        + SuiteBMode.SUITEB_MODE_192.toString(), 40);
                    }
                }
            }

            try {
                // The signature must be checked with the certificate key before peerPublicKey is
                // swapped for the ephemeral key on the next line.
                if (!receivedServerKeyExchange.verifySignature(peerPublicKey,
                        clientRandom, serverRandom)) {
                    throw new SslErrorException(
                            "Server signature is not valid", 42);
                }
                peerPublicKey = receivedServerKeyExchange.getPublicKey();

                // Reject ephemeral DH keys below the configured minimum size.
                if (keyExchange == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {
                    final int minDHKeySize = SslSecurityProperties
                            .getMinDhKeySize();
                    // For example, a 1024-bit prime with a 2048-bit minimum fails with alert 71,
                    // insufficient_security.
                    if (dhP.bitLength() < minDHKeySize) {
                        throw new SslErrorException(
                                "Ephemeral DH public key size is less than"
                                        + " the required minimum", 71);
                    }
                }
            } catch (GeneralSecurityException e) {
                // Alert 40.
                throw new SslErrorException(
                        "Error verifying server signature", e, 40);
            }
        }
    }

    /**
     * Send ClientCertificate message, if required, and ClientKeyExchange
     * message, and initialise encryption engine.
     */
    void runKeyExchangeSteps() {
        // The Certificate message must go out before ClientKeyExchange.
        if (certificateRequested) {
            sendClientCertificate();
        }
        sendClientKeyExchange();
        String usingBulkCipherName = null;
        // The bulk cipher name is passed only when the extended master secret is in use; otherwise
        // it stays null.
        if (isSuiteB()) {
            usingBulkCipherName = negotiatedSuite.getMacName();
        }

        masterSecret = KeyDerivation.masterSecret(premasterSecret,
                    clientRandom, serverRandom, jceProvider, protocolCode, usingBulkCipherName);

        // The session keeps the master secret so a later resumption can derive keys from it.
        currentSession.setMasterSecret(masterSecret);
        // The premaster secret is cleared only after the master secret has been derived from it.
        SensitiveDataClearer.clear(premasterSecret);
        deriveKeys();

        // Send a CertificateVerify message only for a client certificate
        // that holds neither a DH key nor an EC key for key agreement.
        if (serverCertificates != null
                && serverCertificates.length > 0
                && !serverCertificates[0].getPublicKey()
                        .getAlgorithm()
                        .startsWith("Diffie")
                && (!serverCertificates[0].getPublicKey()
                        .getAlgorithm()
                        .equals("EC") || !CertPathTrustManager.isKeyUsageSet(
                        serverCertificates[0].getKeyUsage(),
                        4))) {
            // The signature covers every message sent so far, including ClientKeyExchange.
            sendCertificateVerify();
        }

        // Finished must follow ChangeCipherSpec and uses the digest at that moment.
        sendChangeCipherSpec();
        sendFinished(handshakeMessages.toByteArray(), false);
    }
}
