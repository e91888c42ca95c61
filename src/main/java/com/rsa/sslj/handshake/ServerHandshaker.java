/*
 * Runs the server half of an SSL/TLS handshake over the state it shares with HandshakeProtocol.
 * processClientHello picks the version, checks renegotiation_info and the SCSV, then queues
 * continueHandshake on the engine. continueHandshake either resumes a cached session with
 * ServerHello, ChangeCipherSpec and Finished, or negotiates a new one: it filters curves and
 * signature schemes, asks the key manager for a suite and key, and sends ServerHello, Certificate,
 * key exchange, an optional CertificateRequest and ServerHelloDone. On the client's
 * ChangeCipherSpec, a queued task derives the master secret, checks CertificateVerify and switches
 * the read cipher, in that order.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.Assurance;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Server side of the handshake. In this class this.protocolCode holds the negotiated protocol
 * version code (see processClientHello), and this.negotiatedSuite holds the chosen cipher suite.
 */
public final class ServerHandshaker extends HandshakeProtocol {
    /**
     * Four bytes is the TLS handshake header: one message type byte followed by a three-byte body
     * length.
     */
    static final int HEADER_LENGTH = 4;

    /**
     * Shared, fixed-size lists from Arrays.asList. negotiateSuiteBParams assigns them to
     * this.curves whole, and its retainAll only ever runs on the client's own list, never on
     * these.
     */
    private static final List<NamedCurve> P384_CURVES = Arrays.asList(
            new NamedCurve[]{ NamedCurve.forId(24)});
    private static final List<NamedCurve> P256_CURVES = Arrays.asList(
            new NamedCurve[]{NamedCurve.forId(23)});
    /**
     * Order matters here: with Suite B enabled but not applying to the connection,
     * selectNamedCurve takes curves.get(0), which in this list is secp256r1 (id 23).
     */
    private static final List<NamedCurve> P256_P384_CURVES =
            Arrays.asList(
                    new NamedCurve[]{NamedCurve.forId(23),
                            NamedCurve.forId(24)});
    /**
     * Set by processClientHello and read later by continueHandshake, checkRenegotiationInfo and
     * buildExtensions, which run on the queued task; reset clears it.
     */
    private ClientHelloMessage clientHello;
    /**
     * The version code the client offered, not the negotiated one. selectVersion starts from it,
     * and RSA premaster decryption receives it.
     */
    private int clientVersion;
    /**
     * Curves the server may use. negotiateSuiteBParams fills it from the client's supported_groups
     * list or from a Suite B default, and selectNamedCurve and the key manager read it.
     */
    private List<NamedCurve> curves;
    /**
     * Stays null below TLS 1.2. From TLS 1.2 on it is never null after negotiateSuiteBParams,
     * because a missing client list becomes the full supported set.
     */
    private List<SignatureScheme> signatureHashAlgorithms;
    /**
     * Holds the client's SERVER_NAME extension, and only when the server SNI property is on. Its
     * names go to the key manager, and the extension is echoed back once alpnNegotiated is set.
     */
    private ServerNameExtension alpnProtocols;
    /**
     * Set only when the key selection reports a server name; buildExtensions then adds
     * alpnProtocols to ServerHello.
     */
    private boolean alpnNegotiated;
    /**
     * The client's MAX_FRAGMENT_LENGTH extension, or the one stored in a resumed session. When
     * non-null it is echoed and caps the engine's fragment size.
     */
    private MaxFragmentLengthExtension statusRequest;
    /**
     * True until the first ClientHello is accepted. reset does not clear it, so every later
     * handshake is treated as a renegotiation.
     */
    private boolean initialHandshake = true;
    private final SuiteBMode suiteBMode;
    private final boolean suiteBEnabled;
    /**
     * True when the Suite B mode applies to the negotiated suite; it drives selectNamedCurve and
     * the session's connection status.
     */
    private boolean suiteBConnection;

    /**
     * The Suite B mode is read once from the context configuration, so later configuration changes
     * do not affect this handshaker.
     */
    public ServerHandshaker(RecordLayer layer, BaseSSLContext context,
            String peerName, int peerPort, byte[] seedMaterial) {
        super(layer, context, peerName, peerPort, seedMaterial, true);
        this.suiteBMode = this.sslContext.getConfig().suiteBMode;
        this.suiteBEnabled = SuiteBModes.isSuiteBMode(this.suiteBMode);
    }

    /**
     * Walks enabledProtocols from the last entry down to the first whose code does not exceed the
     * client's, which gives the highest common version when the list is in ascending order.
     * Example: with TLS 1.0, 1.1 and 1.2 enabled (0x0301 to 0x0303) and a client at 0x0302, index
     * 2 holds 0x0303 > 0x0302 and index 1 holds 0x0302, so TLS 1.1 is returned. A client below
     * every entry fails with alert 40 (handshake_failure).
     */
    private static ProtocolVersion selectVersion(List protocolVersions,
            int clientTargetVersionCode) {
        int serverCurrentIndex = protocolVersions.size() - 1;
        while (clientTargetVersionCode < ((ProtocolVersion) protocolVersions.get(
                serverCurrentIndex)).getCode()) {
            --serverCurrentIndex;
            if (serverCurrentIndex < 0) {
                ProtocolVersion found = ProtocolVersion.fromCode(
                        clientTargetVersionCode);
                // Codes without a known ProtocolVersion are reported as their decimal number.
                String clientVersionString = found != null ? found.toString() : StringUtils
                        .concat("", clientTargetVersionCode);
                throw new SslErrorException(
                        StringUtils.builder("Server cannot negotiate down to client protocol: ")
                                .append(clientVersionString).toString(), 40);
            }
        }

        return (ProtocolVersion) protocolVersions.get(serverCurrentIndex);
    }

    /**
     * The engine's record version is set before the message is sent. Afterwards this.serverRandom
     * takes the random back from the built message, so master secret derivation uses the bytes
     * actually sent.
     */
    private void sendServerHello(byte[] serverRandom) {
        this.engine.setProtocolVersion(this.protocolVersion);
        HelloMessage hello = new ServerHello(this.protocolCode,
                this.currentSession.getId(), this.negotiatedSuite.getIdBytes(),
                this.buildExtensions(), serverRandom);
        this.sendHandshakeMessage(hello);
        this.serverRandom = hello.getClientRandom();
    }

    /**
     * A cached session is resumed only if every check passes. It must have the same protocol
     * version. When a client certificate is required, it must have a verified peer
     * (getPeerPrincipal throws SSLPeerUnverifiedException otherwise). Its suite must be in both
     * the client's offered list and the server's enabled list. If it used truncated HMAC, that
     * feature must still be enabled on the server.
     */
    private static boolean isSessionReusable(SessionEntry session,
            ProtocolVersion currentProtocolVersion, boolean clientCert,
            List clientRestrict, List serverRestrict) {
        if (!currentProtocolVersion.equals(session.getProtocolVersion())) {
            return false;
        }

        if (clientCert) {
            try {
                session.getPeerPrincipal();
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        }

        if (!clientRestrict.contains(session.getSuite())) {
            return false;
        } else if (!serverRestrict.contains(session.getSuite())) {
            return false;
        } else {
            return session.getExtension(ExtensionType.TRUNCATED_HMAC)
                    == null
                    || SslSecurityProperties.isServerTruncatedHmacEnabled();
        }
    }

    /**
     * Besides filtering curves, reads the client's truncated HMAC, max fragment length,
     * signature_algorithms and SERVER_NAME extensions into fields. Under strict enforcement with
     * Suite B enabled, level 192 keeps only secp384r1, level 128 keeps only secp256r1, and any
     * other level intersects the client's offer with both. Each requirement the client cannot meet
     * ends in alert 40.
     */
    private void negotiateSuiteBParams(ClientHelloMessage hello) {
        List signatureAlgorithmsList = null;
        EllipticCurvesExtension curvesExtension =
                (EllipticCurvesExtension) hello.createExtension(
                        ExtensionType.SUPPORTED_GROUPS.getIntValue());
        SuiteBMode.SecurityLevel securityLevel =
                this.suiteBMode.getSecurityLevel();
        boolean enforceSuiteB = this.suiteBMode.getEnforcementLevel()
                == SuiteBMode.EnforcementLevel.STRICT;
        if (curvesExtension != null) {
            this.curves = curvesExtension.getSupportedCurves();
            if (enforceSuiteB && this.suiteBEnabled) {
                // forId(24) and forId(23) are the curves the error messages below call secp384r1
                // and secp256r1.
                NamedCurve secp384r1 = NamedCurve.forId(24);
                NamedCurve secp256r1 = NamedCurve.forId(23);
                if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                    if (!this.curves.contains(secp384r1)) {
                        throw new SslErrorException(
                                "Required curve secp384r1 not supported by the client",
                                40);
                    }

                    this.curves = P384_CURVES;
                } else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                    if (!this.curves.contains(secp256r1)) {
                        throw new SslErrorException(
                                "Required curve secp256r1 not supported by the client",
                                40);
                    }

                    this.curves = P256_CURVES;
                } else {
                    // Keeps whichever of secp256r1 and secp384r1 the client offered, in the
                    // client's order; for example, an offer of secp384r1 plus other curves leaves
                    // only secp384r1.
                    this.curves.retainAll(P256_P384_CURVES);
                    if (this.curves.isEmpty()) {
                        throw new SslErrorException(
                                "Required curves secp384r1 and secp256r1 not supported by the client",
                                40);
                    }
                }
            }
        } else if (enforceSuiteB && this.suiteBEnabled) {
            // No supported_groups extension: strict Suite B takes the level's fixed list, and
            // without strict Suite B every known curve is allowed.
            if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                this.curves = P384_CURVES;
            } else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                this.curves = P256_CURVES;
            } else {
                this.curves = P256_P384_CURVES;
            }
        } else {
            this.curves = NamedCurve.ALL_CURVES;
        }

        // The TRUNCATED_HMAC extension goes into this.sessionTicket only when the server property
        // allows it; otherwise the field keeps its current value.
        if (SslSecurityProperties.isServerTruncatedHmacEnabled()) {
            this.sessionTicket =
                    (EmptyExtension) hello.createExtension(
                            ExtensionType.TRUNCATED_HMAC.getIntValue());
        }

        // Read unconditionally; null when the client sent no MAX_FRAGMENT_LENGTH extension.
        this.statusRequest = (MaxFragmentLengthExtension) hello.createExtension(
                ExtensionType.MAX_FRAGMENT_LENGTH.getIntValue());
        // signature_algorithms is consulted only from TLS 1.2 on, judged by the version
        // selectVersion already chose.
        if (this.protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) {
            SignatureAlgorithmsExtension signatureAlgorithms =
                    (SignatureAlgorithmsExtension) hello.createExtension(
                            ExtensionType.SIGNATURE_ALGORITHMS.getIntValue());
            if (signatureAlgorithms != null) {
                signatureAlgorithmsList =
                        Arrays.asList(signatureAlgorithms.getSignatureSchemes());
            }

            // Strict Suite B narrows the client's list to ECDSA schemes. Level 192 requires
            // ECDSA_SHA384 and keeps only it. Level 128 requires ECDSA_SHA256 and adds
            // ECDSA_SHA384 after it if offered. Other levels keep whichever of the two were
            // offered, SHA256 first, and need at least one.
            if (enforceSuiteB && this.suiteBEnabled
                    && signatureAlgorithmsList != null) {
                if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
                    if (!signatureAlgorithmsList.contains(
                            SignatureScheme.ECDSA_SHA384)) {
                        throw new SslErrorException(
                                "Required SignatureHashAlgorithm ECDSA_SHA384 not available",
                                40);
                    }

                    signatureAlgorithmsList = Arrays.asList(
                            new SignatureScheme[]{SignatureScheme.ECDSA_SHA384});
                } else {
                    List list;
                    if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
                        if (!signatureAlgorithmsList.contains(
                                SignatureScheme.ECDSA_SHA256)) {
                            throw new SslErrorException(
                                    "Required SignatureHashAlgorithm ECDSA_SHA256 not available",
                                    40);
                        }

                        list = new ArrayList<>();
                        list.add(SignatureScheme.ECDSA_SHA256);
                        if (signatureAlgorithmsList.contains(
                                SignatureScheme.ECDSA_SHA384)) {
                            list.add(SignatureScheme.ECDSA_SHA384);
                        }

                        signatureAlgorithmsList = list;
                    } else {
                        list = new ArrayList();
                        if (signatureAlgorithmsList.contains(
                                SignatureScheme.ECDSA_SHA256)) {
                            list.add(SignatureScheme.ECDSA_SHA256);
                        }

                        if (signatureAlgorithmsList.contains(
                                SignatureScheme.ECDSA_SHA384)) {
                            list.add(SignatureScheme.ECDSA_SHA384);
                        }

                        if (list.isEmpty()) {
                            throw new SslErrorException(
                                    "Required SignatureHashAlgorithm ECDSA_SHA256 or ECDSA_SHA384 not available",
                                    40);
                        }

                        signatureAlgorithmsList = list;
                    }
                }
            } else if (signatureAlgorithmsList == null) {
                // Reached whenever the client sent no list, including under strict Suite B, so a
                // missing extension yields every supported scheme.
                signatureAlgorithmsList =
                        Arrays.asList(SignatureScheme.getSupported());
            }

            this.signatureHashAlgorithms = signatureAlgorithmsList;
        }

        // Without the SNI property, alpnProtocols stays as reset left it, null, so no server names
        // reach the key manager.
        if (SslSecurityProperties.isServerSniEnabled()) {
            this.alpnProtocols =
                    (ServerNameExtension) hello.createExtension(
                            ExtensionType.SERVER_NAME.getIntValue());
        }

    }

    /**
     * Enforces the secure renegotiation rules, with alert 40 on any breach. A renegotiation_info
     * extension is refused on a renegotiation of an insecure connection; otherwise it marks the
     * connection secure and must carry verify data equal to this.clientFinished. A renegotiation
     * of a secure connection must include the extension. The SCSV is accepted only on the initial
     * handshake, where it also marks the connection secure. If the server requires updated peers,
     * an initial handshake with neither signal fails.
     */
    private void checkRenegotiationInfo() {
        RenegotiationInfoExtension infoExtensionNew =
                (RenegotiationInfoExtension) this.clientHello.createExtension(
                        ExtensionType.RENEGOTIATION_INFO.getIntValue());
        if (infoExtensionNew != null) {
            if (!this.initialHandshake && !this.secureRenegotiation) {
                throw new SslErrorException(
                        "Legacy renegotiation handshake failed due to client supplying unexpected renegotiation_info extension",
                        40);
            }

            this.secureRenegotiation = true;
            // Compared byte for byte with Arrays.equals, so a difference in length alone is a
            // mismatch.
            if (!Arrays.equals(infoExtensionNew.getClientVerifyData(),
                    this.clientFinished)) {
                throw new SslErrorException(
                        "Received renegotiation_info extension with incorrect value",
                        40);
            }

            if (Debug.packet) {
                Debug.println(
                        "Received valid renegotiation_info extension from client");
            }
        } else if (!this.initialHandshake && this.secureRenegotiation) {
            throw new SslErrorException(
                    "Secure renegotiation handshake failed due to client not supplying required renegotiation_info extension",
                    40);
        }

        if (this.clientHello.hasScsv()) {
            if (!this.initialHandshake) {
                throw new SslErrorException(
                        "Renegotiation handshake failed due to client supplying TLS_RENEGO_PROTECTION_REQUEST SCSV",
                        40);
            }

            if (Debug.packet) {
                Debug.println(
                        "Received TLS_RENEGO_PROTECTION_REQUEST SCSV from client");
            }

            this.secureRenegotiation = true;
        }

        if (this.initialHandshake && !this.secureRenegotiation
                && SslSecurityProperties.isServerRequireUpdatedPeer()) {
            Debug.println(
                    "Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV");
            throw new SslErrorException(
                    "Initial handshake failed due to client not supplying required renegotiation_info extension or TLS_RENEGO_PROTECTION_REQUEST SCSV",
                    40);
        }

    }

    /**
     * A resumed session brings back the truncated HMAC and max fragment length extensions it
     * stored when it was created. notifyHandshakeComplete and the fragment size cap then use those
     * original values.
     */
    private void restoreSessionState() {
        this.sessionTicket =
                (EmptyExtension) this.currentSession.getExtension(
                        ExtensionType.TRUNCATED_HMAC);
        this.statusRequest =
                (MaxFragmentLengthExtension) this.currentSession.getExtension(
                        ExtensionType.MAX_FRAGMENT_LENGTH);
    }

    /**
     * For a new session the extensions go in a fixed order: the client's EC_POINT_FORMATS (only
     * for suites with isSpecialFlag), truncated HMAC, server name, then max fragment length. A
     * resumed session sends none of these. renegotiation_info is added in both cases whenever the
     * connection is secure.
     */
    private List<HelloExtension> buildExtensions() {
        List<HelloExtension> extensions = new ArrayList<>();
        if (!this.resumed) {
            HelloExtension clientAlpn =
                    this.clientHello.createExtension(ExtensionType.EC_POINT_FORMATS.getIntValue());
            // Echoes the client's own extension object unchanged rather than building a server
            // one.
            if (this.negotiatedSuite.isSpecialFlag() && clientAlpn != null) {
                extensions.add(clientAlpn);
            }

            if (this.sessionTicket != null) {
                extensions.add(this.sessionTicket);
            }

            if (this.alpnNegotiated) {
                extensions.add(this.alpnProtocols);
            }

            if (this.statusRequest != null) {
                extensions.add(this.statusRequest);
            }
        }

        // The value is clientFinished followed by serverFinished; for example, two 12-byte arrays
        // give 24 bytes, with the client's bytes at offsets 0 to 11.
        if (this.secureRenegotiation) {
            byte[] renegotiationData =
                    new byte[this.clientFinished.length
                            + this.serverFinished.length];
            System.arraycopy(this.clientFinished, 0, renegotiationData, 0,
                    this.clientFinished.length);
            System.arraycopy(this.serverFinished, 0, renegotiationData,
                    this.clientFinished.length, this.serverFinished.length);
            extensions.add(new RenegotiationInfoExtension(renegotiationData));
        }

        return extensions;
    }

    /**
     * Returns whether to send a CertificateRequest. When negotiatedSuite.isStrongFlag() is set, any
     * request fails. Optional authentication is dropped silently when there are no accepted
     * issuers, unless the property allows it. Required authentication then fails with alert 47.
     */
    private boolean isClientAuthRequired() {
        if (!this.clientCertOptional && !this.clientCertRequired) {
            return false;
        } else if (this.negotiatedSuite.isStrongFlag()) {
            throw new SslErrorException(
                    "Client authentication requested for anonymous cipher suite",
                    40);
        } else if (!this.sslContext.isNoAcceptedIssuers()) {
            return true;
        } else if (SslSecurityProperties.isNullTrustIssuerAllowed()) {
            return true;
        } else if (this.clientCertRequired) {
            throw new SslErrorException(
                    "Client authentication required but no trust anchors supplied",
                    47);
        } else {
            return false;
        }
    }

    /**
     * Offers every supported client certificate type and the context's accepted issuers. Before
     * TLS 1.2 the scheme array stays null, and the message is built without it.
     */
    private void sendCertificateRequest() {
        X509Certificate[] acceptedIssuers = this.sslContext.getAcceptedIssuers();
        byte[] clientCerts = ClientCertificateType.SUPPORTED_CODES;
        SignatureScheme[] supportedSignatureSchemes = null;
        // this.protocolCode holds a protocol code, so signature schemes are listed only from TLS
        // 1.2 on.
        if (this.protocolCode >= ProtocolVersion.TLS_V1_2.getCode()) {
            supportedSignatureSchemes = SignatureScheme.getSupported();
        }

        CertificateRequest message = new CertificateRequest(clientCerts,
                acceptedIssuers, supportedSignatureSchemes);
        this.sendHandshakeMessage(message);
    }

    /**
     * Builds the server key exchange for ephemeral suites. For DH it keeps the parameters in
     * dhKeyExchange; for ECDH it uses the curve from selectNamedCurve and keeps the key pair in
     * localKeyPair; deriveMasterSecret later uses both. The message is built with the current
     * localPrivateKey. Other key exchanges and any GeneralSecurityException end in alert 40.
     */
    private void createKeyExchange() {
        try {
            KeyExchangeHandler message = null;
            SecureRandom random = this.sslContext.getRandom();
            if (this.keyExchange
                    == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {
                message =
                        new DhParamsMessage(random, this.seedMaterial,
                                this.clientRandom, this.negotiatedSuite,
                                this.serverRandom, this.localPrivateKey,
                                this.sessionInfo, this.jceProvider,
                                this.protocolVersion,
                                this.sslContext.getParameterSpecs());
                this.dhKeyExchange = ((DhParamsMessage) message)
                        .getDhParams();
            } else if (this.keyExchange
                    == CipherSuite3.KeyExchange.ECDH) {
                this.ecParams = this.selectNamedCurve();
                message =
                        new EcParamsMessage(this.ecParams, random,
                                this.seedMaterial, this.clientRandom,
                                this.serverRandom, this.localPrivateKey,
                                this.sessionInfo, this.jceProvider,
                                this.protocolVersion,
                                this.sslContext.getParameterSpecs());
                this.localKeyPair =
                        ((EcParamsMessage) message).getKeyPair();
            } else {
                throw new SslErrorException(
                        "Unknown/unsupported key exchange algorithm", 40);
            }

            this.sendHandshakeMessage(message);
            // From here on localPrivateKey is the key the message returns. The optional validity
            // check below runs on that key, and any exception it raises is reported as the same
            // alert 40.
            this.localPrivateKey = message.getPrivateKey();
            if (SslSecurityProperties.isValidatePrivateKey()) {
                try {
                    if (!Assurance.isValidPrivateKey(this.localPrivateKey)) {
                        throw new SslErrorException(
                                "Private key validity check failed", 40);
                    }
                } catch (Exception invalidKey) {
                    throw new SslErrorException(
                            "Private key validity check failed", 40);
                }

            }
        } catch (GeneralSecurityException e) {
            throw new SslErrorException(
                    "Error while creating server key for exchange.", e, 40);
        }

    }

    /**
     * this.peerCertificates holds the server's own chain, set from the key selection in
     * continueHandshake, and it is also stored as the session's local certificates. A null or
     * empty chain fails with alert 47 (illegal_parameter).
     */
    private void sendServerCertificate() {
        if (this.peerCertificates != null
                && this.peerCertificates.length != 0) {
            CertificateMessage serverCertificate =
                    new CertificateMessage(this.peerCertificates);
            this.sendHandshakeMessage(serverCertificate);
            this.currentSession.setLocalCertificates(this.peerCertificates);
        } else {
            throw new SslErrorException("No server certificate setup", 47);
        }
    }

    /**
     * Without Suite B enabled, a Suite B 128 or 192 suite prefers P256 or P384 if the client
     * offered it, even when it is not first; for example, an offer of [P384, P256] with a Suite B
     * 128 suite gives P256. Otherwise, and when Suite B is enabled but does not apply, the first
     * entry of curves is taken. On a Suite B connection the suite alone decides: P256 for 128
     * suites, P384 for all others.
     */
    private NamedCurve selectNamedCurve() {
        NamedCurve chosenNamedCurve;
        if (!this.suiteBEnabled) {

            if(negotiatedSuite.isSuiteB128() && this.curves.contains(NamedCurve.P256)) {
                chosenNamedCurve = NamedCurve.P256;
            } else if(negotiatedSuite.isSuiteB192() && this.curves.contains(NamedCurve.P384)) {
                chosenNamedCurve = NamedCurve.P384;
            } else {
                chosenNamedCurve = this.curves.get(0);
            }
        } else if (!this.suiteBConnection) {
            chosenNamedCurve = this.curves.get(0);
        } else if (!this.negotiatedSuite.isSuiteB128()) {
            chosenNamedCurve = NamedCurve.P384;
        } else {
            chosenNamedCurve = NamedCurve.P256;
        }

        if (Debug.isSession()) {
            Debug.println(StringUtils.builder("Named Curve = ")
                    .append(chosenNamedCurve.getName()).toString());
        }

        return chosenNamedCurve;
    }

    @Override
    public void processAlert(int alertLevel, int alertDescription) {
        // Level 1 is warning. this.renegotiationPending is set true only by startHandshake, after it
        // sends a HelloRequest.
        if (alertLevel == 1 && alertDescription == 41
                && this.protocolCode == ProtocolVersion.SSL_V3.getCode()) {
            // SSLv3 no_certificate warning is tolerated
            return;
        } else if (alertLevel == 1 && alertDescription == 100
                && this.renegotiationPending) {
            // no_renegotiation warning answering our own HelloRequest
            this.renegotiationPending = false;
        } else {
            // Every other alert, including all fatal ones, goes to the base class handling.
            super.processAlert(alertLevel, alertDescription);
        }
    }

    /**
     * A server never receives HelloRequest, ServerHello or CertificateRequest, so each is reported
     * through unexpectedMessage.
     */
    @Override
    void processHelloRequest(HelloRequestMessage data) {
        this.unexpectedMessage(data.getMessageType());
    }

    @Override
    void processServerHello(ServerHello data) {
        this.unexpectedMessage(data.getMessageType());
    }

    @Override
    void processCertificateRequest(CertificateRequest data) {
        this.unexpectedMessage(data.getMessageType());
    }

    /**
     * Any ClientHello answers a pending HelloRequest, so renegotiationPending is cleared first.
     * The version is chosen before checkRenegotiationInfo, which may throw. An accepted hello
     * clears initialHandshake and continues on an engine task rather than in this call. A refused
     * insecure renegotiation is fatal on SSLv3, which has no no_renegotiation alert, and gets
     * warning 100 on later versions.
     */
    @Override
    public void processClientHello(ClientHelloMessage data) {
        this.renegotiationPending = false;
        if (this.initialHandshake || this.engine.isRenegotiationEnabled()) {
            this.clientHello = data;
            this.clientVersion = data.getClientVersion();
            this.protocolVersion = selectVersion(this.enabledProtocols,
                    this.clientVersion);
            this.protocolCode = this.protocolVersion.getCode();
            this.checkRenegotiationInfo();
            if (!this.initialHandshake && !this.secureRenegotiation
                    && SslSecurityProperties.isServerSecureRenegotiation()) {
                if (this.protocolCode == ProtocolVersion.SSL_V3.getCode()) {
                    throw new SslErrorException(
                            "Legacy (Insecure) Renegotiation is not permitted",
                            40);
                } else {
                    this.engine.sendAlert(1, 100);
                }
            } else {
                this.initialHandshake = false;
                this.engine.queueTask(new Runnable() {
                    @Override
                    public void run() {
                        ServerHandshaker.this.continueHandshake();
                    }
                });
            }
        } else {
            // protocolCode here is still the value from the previous handshake, since this branch
            // selects no version. On SSLv3 the hello is dropped without any alert.
            if (this.protocolCode > ProtocolVersion.SSL_V3.getCode()) {
                this.engine.sendAlert(1, 100);
            }

        }
    }

    /**
     * Copies both lists, so later changes by the caller do not affect this handshake. On the first
     * handshake the server just waits for ClientHello. Later calls send a HelloRequest and set
     * renegotiationPending, so processAlert tolerates a no_renegotiation reply.
     */
    @Override
    public void startHandshake(List enabledProtocols, List cipherSuites,
            boolean sessionCreation) {
        this.reset();
        this.enabledProtocols = new ArrayList<>(enabledProtocols);
        this.cipherSuites = new ArrayList<>(cipherSuites);
        this.sessionCreation = sessionCreation;
        this.handshakeState = 1;
        if (this.initialHandshake) {
            this.handshakeInProgress = true;
        } else {
            this.sendHandshakeMessage(new HelloRequestMessage());
            this.renegotiationPending = true;
        }

    }

    /**
     * clientCertRequired alone decides resumption eligibility in isSessionReusable. Either flag
     * asks the key manager for certificate authorization and brings in isClientAuthRequired's
     * checks.
     */
    @Override
    public void setFlags(boolean clientCertOptional,
            boolean clientCertRequired) {
        this.clientCertOptional = clientCertOptional;
        this.clientCertRequired = clientCertRequired;
    }

    /**
     * Clears the per-handshake negotiation fields on top of the base reset. initialHandshake,
     * suiteBConnection and statusRequest are not touched here.
     */
    @Override
    void reset() {
        super.reset();
        this.clientHello = null;
        this.clientVersion = 0;
        this.curves = null;
        this.alpnProtocols = null;
        this.signatureHashAlgorithms = null;
        this.alpnNegotiated = false;
    }

    /**
     * The three steps run in one engine task, in this order. The master secret and keys must exist
     * before CertificateVerify is checked against them, and before the read cipher switches to the
     * client's write keys.
     */
    @Override
    void onChangeCipherSpec() {
        this.engine.queueTask(new Runnable() {
            @Override
            public void run() {
                ServerHandshaker.this.deriveMasterSecret();
                ServerHandshaker.this.verifyClientSignature();
                ServerHandshaker.this.notifyHandshakeComplete();
            }
        });
    }

    /**
     * The server must never hold a received ServerKeyExchange or ServerHelloDone. If either is
     * present it is reported as unexpected; otherwise nothing happens.
     */
    @Override
    void prepareKeyExchange() {
        if (this.receivedServerKeyExchange != null) {
            this.unexpectedMessage(this.receivedServerKeyExchange
                    .getMessageType());
        } else {
            if (this.serverHelloDone == null) {
                return;
            }

            this.unexpectedMessage(this.serverHelloDone
                    .getMessageType());
        }

    }

    /**
     * Runs as a queued task after processClientHello. It first tries resumption by session id.
     * Otherwise, if new sessions are allowed, it negotiates suite, version and keys, creates the
     * session, sends the full server flight and sets handshakeState for the client's reply.
     */
    public void continueHandshake() {
        List suites = this.clientHello.getCipherSuites();
        // serverRandom here holds the client's session id, which serves as the session cache key.
        byte[] serverRandom = this.clientHello.sessionId;
        this.clientRandom = this.clientHello.getClientRandom();

        this.resumed = false;
        // Resumption is tried only with a session id and a known peer name and port; -1 means no
        // port.
        if (serverRandom != null && this.peerName != null
                && this.peerPort != -1) {
            SessionEntry currentSession =
                    (SessionEntry) ((SessionContextImpl) this.sslContext
                            .getServerSessionContext()).getSession(
                            serverRandom);
            // The cached entry must carry exactly the requested id and still be valid. Any failed
            // check falls through to a full handshake rather than to an error.
            if (currentSession != null && Arrays.equals(currentSession.getId(),
                    serverRandom) && currentSession.isValid()) {
                if (isSessionReusable(currentSession, this.protocolVersion,
                        this.clientCertRequired, suites,
                        this.cipherSuites)) {
                    this.currentSession = currentSession;
                    this.negotiatedSuite = this.currentSession.getSuite();
                    this.resumed = true;
                    this.restoreSessionState();
                    if (Debug.isSession()) {
                        Debug.println("***Existing session Session Id",
                                this.currentSession.getId(), true);
                        Debug.println(
                                "Protocol: " + this.protocolVersion.toString());
                        Debug.println("Cipher Suite: " + this.negotiatedSuite.getName());
                    }

                    // A cached session without a suite aborts with alert 47 instead of falling
                    // back to a full handshake.
                    if (this.negotiatedSuite == null) {
                        throw new SslErrorException(
                                "No shared ciphers for protocol", 47);
                    }

                    this.keyExchange = this.negotiatedSuite.getKeyExchange()
                            .getKeyExchange();
                    // A fresh server random is made even on resumption, so the keys from
                    // deriveKeys differ from the original connection's.
                    byte[] random = HelloMessage.createRandom(
                            this.sslContext.getRandom());
                    this.sendServerHello(random);
                    // The master secret comes from the cached session; only the keys are derived
                    // again.
                    this.masterSecret = this.currentSession.getMasterSecret();
                    this.deriveKeys();
                    if (this.statusRequest != null) {
                        this.engine.setMaxFragmentSize(
                                this.statusRequest.getFragmentLength());
                    }

                    // In the abbreviated handshake the server sends ChangeCipherSpec right after
                    // ServerHello, sets state 100, then sends Finished over the handshake messages
                    // so far.
                    this.sendChangeCipherSpec();
                    this.handshakeState = 100;
                    this.handshakeInProgress = true;
                    this.sendFinished(this.handshakeMessages.toByteArray(), false);
                    return;
                }
            }
        }

        // With session creation disabled, a hello that cannot be resumed ends with alert 47.
        if (!this.sessionCreation) {
            throw new SslErrorException(new SSLException(
                    "Handshake cannot be completed, as new session cannot be started"),
                    47);
        }

        // Must run before suite selection, because it fills curves, signatureHashAlgorithms and
        // alpnProtocols, which the key manager reads.
        this.negotiateSuiteBParams(this.clientHello);
        byte[] newRandom =
                HelloMessage.createRandom(this.sslContext.getRandom());
        List fallbackList = new ArrayList();

        // Lists every version code from the selected one down to SSL 3.0, one step at a time.
        // Example: protocolCode 0x0303 gives 0x0303, 0x0302, 0x0301 and 0x0300, that is TLS 1.2,
        // 1.1, 1.0 and SSL 3.0.
        for (int availableVersions = this.protocolCode; availableVersions
                >= ProtocolVersion.SSL_V3.getCode();
                --availableVersions) {
            fallbackList.add(ProtocolVersion.fromCode(availableVersions));
        }

        // Candidate suites are those allowed at any of these versions, kept only if the server
        // enabled them and then only if the client offered them. An empty result fails with alert
        // 47.
        List fallbackCipherSuites =
                CipherSuite2.getSuitesForLevels(fallbackList);
        List effectiveCipherSuites =
                CipherSuite2.intersect(this.cipherSuites, fallbackCipherSuites);
        boolean certificateAuthorization =
                this.clientCertRequired || this.clientCertOptional;
        List cipherSuites =
                CipherSuite2.intersect(suites, effectiveCipherSuites);
        if (cipherSuites.isEmpty()) {
            throw new SslErrorException("No shared ciphers for protocol", 47);
        }

        CertKeyManager.KeySelection suite = null;
        // Server names from the client's SNI extension, or null when none was kept.
        String[] names = this.alpnProtocols == null
                ? null : this.alpnProtocols.getServerNames();
        CertKeyManager keyManager = (CertKeyManager) this.sslContext
                .getKeyManager();
        // A certificate key manager takes precedence, and the PSK key manager is asked only when
        // there is none. With neither, suite stays null and the handshake fails with alert 47.
        if (keyManager != null) {
            suite = keyManager.select(cipherSuites,
                    this.signatureHashAlgorithms, this.curves, names,
                    this.protocolVersion, certificateAuthorization,
                    this.suiteBMode, (java.security.Principal[]) null);
        } else if (this.sslContext.getPskKeyManager() != null) {
            suite = this.sslContext.getPskKeyManager()
                    .selectCipherSuiteAndCertificateChain(cipherSuites);
        }

        if (suite == null) {
            throw new SslErrorException("No shared ciphers for protocol", 47);
        } else {
            this.negotiatedSuite = suite.getSuite();
            // The version and this.protocolCode are recomputed from the chosen suite and updated
            // together. ServerHello and the master secret derivation use the new values.
            this.protocolVersion = CipherSuite2.getMinimumLevel(this.negotiatedSuite,
                    this.protocolCode);
            this.protocolCode = this.protocolVersion.getCode();
            this.keyExchange = this.negotiatedSuite.getKeyExchange().getKeyExchange();
            // Decided from the Suite B mode and the chosen suite together.
            this.suiteBConnection = SuiteBModes.appliesTo(
                    this.suiteBMode, this.negotiatedSuite);
            // Only suites without negotiatedSuite.isStrongFlag() carry a certificate key.
            if (!this.negotiatedSuite.isStrongFlag()) {
                this.staticDh = this.negotiatedSuite.getKeyExchange()
                        .isStaticDiffieHellman();
                this.staticEcdh = this.negotiatedSuite.getKeyExchange()
                        .isStaticEcdh();
                this.localPrivateKey = suite.getPrivateKey2();
                if (SslSecurityProperties.isValidatePrivateKey()) {
                    try {
                        if (!Assurance.isValidPrivateKey(
                                this.localPrivateKey)) {
                            throw new SslRuntimeException(
                                    "Private key validity check failed");
                        }
                    } catch (InvalidKeyException invalidKey) {
                        throw new SslRuntimeException(
                                "Private key validity check failed");
                    }
                }

                this.localPublicKey = suite.getPublicKey();
                this.peerCertificates = suite.getCertificateChain2();
                // For static DH, p, g and (for X9.42 parameters) q are taken from the certificate
                // key for the premaster computation in deriveMasterSecret. Static ECDH keeps the
                // certificate key's curve instead.
                if (this.staticDh) {
                    DHParameterSpec key = ((DHPublicKey) this.localPublicKey)
                            .getParams();
                    this.dhP = key.getP();
                    this.dhG = key.getG();
                    if (key instanceof X942DHParameterSpec) {
                        this.dhQ = ((X942DHParameterSpec) key).getQ();
                    }
                } else if (this.staticEcdh) {
                    this.ecParams =
                            NamedCurve.fromPublicKey(this.localPublicKey);
                    if (Debug.isSession()) {
                        Debug.println(StringUtils.builder("Named Curve = ")
                                .append(this.ecParams.getName()).toString());
                    }
                }

                // sessionInfo takes the certificate's key type only from TLS 1.2 on and with a
                // signature list present; createKeyExchange later passes it to the key exchange
                // message.
                if (this.protocolVersion
                        .compareTo(ProtocolVersion.TLS_V1_2) >= 0
                        && this.signatureHashAlgorithms != null) {
                    this.sessionInfo = suite.getKeyType();
                }
            }

            // A copy of newRandom goes to SessionEntry.create, so the session owns an array
            // separate from the random sent in ServerHello.
            byte[] clientRestrict = newRandom.clone();
            this.currentSession = SessionEntry
                    .create(this.protocolCode, this.negotiatedSuite, clientRestrict,
                            this.peerName, this.peerPort);
            // A Suite B connection gets the status matching the suite's kind, and none is set if
            // none of the four checks holds. Every other connection is marked NOT_SUITEB.
            if (this.suiteBConnection) {
                if (this.negotiatedSuite.isStrictSuiteB128()) {
                    this.currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_128);
                } else if (this.negotiatedSuite.isStrictSuiteB192()) {
                    this.currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_192);
                } else if (this.negotiatedSuite.isEcdsaAes128Cbc()) {
                    this.currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_128_TRANSITIONAL);
                } else if (this.negotiatedSuite.isEcdsaAes256Cbc()) {
                    this.currentSession.setConnectionStatus(
                            SuiteBMode.ConnectionStatus.SUITEB_192_TRANSITIONAL);
                }
            } else {
                this.currentSession.setConnectionStatus(
                        SuiteBMode.ConnectionStatus.NOT_SUITEB);
            }

            // The SNI extension is stored in the session and echoed only when the key selection
            // reports a server name.
            if (suite.getServerName() != null) {
                this.currentSession.putExtension(ExtensionType.SERVER_NAME,
                        this.alpnProtocols);
                this.alpnNegotiated = true;
            }

            this.sendServerHello(newRandom);
            // Truncated HMAC and max fragment length are stored in the new session, so
            // restoreSessionState can bring them back on resumption.
            if (this.sessionTicket != null) {
                this.currentSession.putExtension(
                        ExtensionType.TRUNCATED_HMAC,
                        this.sessionTicket);
            }

            if (this.statusRequest != null) {
                this.currentSession.putExtension(
                        ExtensionType.MAX_FRAGMENT_LENGTH, this.statusRequest);
                this.engine.setMaxFragmentSize(
                        this.statusRequest.getFragmentLength());
            }

            // Only suites that carry a certificate key send a Certificate message.
            if (!this.negotiatedSuite.isStrongFlag()) {
                this.sendServerCertificate();
            }

            // No key exchange message goes out for PSK, or when isKeyAcceptable rejects the
            // pairing of suite and certificate public key.
            if (this.keyExchange != CipherSuite3.KeyExchange.PSK
                    && KeyExchangeHandler.isKeyAcceptable(this.negotiatedSuite,
                    this.localPublicKey)) {
                this.createKeyExchange();
            }

            this.handshakeInProgress = true;
            int nextState;
            // isClientAuthRequired may throw. When it returns true, a CertificateRequest precedes
            // ServerHelloDone and the next state is 11 instead of 16.
            if (this.isClientAuthRequired()) {
                this.sendCertificateRequest();
                nextState = 11;
            } else {
                nextState = 16;
            }
            this.handshakeState = nextState;

            // ServerHelloDone is always the last message of the server's flight.
            this.sendHandshakeMessage(new ServerHelloDone());
        }
    }

    /**
     * Runs only when the client sent CertificateVerify. The check uses the client's public key,
     * the collected messages and the master secret, so deriveMasterSecret must run first. A false
     * result or any GeneralSecurityException ends in alert 42 (bad_certificate).
     */
    void verifyClientSignature() {
        if (this.certificateVerify != null) {
            try {
                if (!this.certificateVerify.verifySignature(this.peerPublicKey,
                        this.jceProvider, this.certificateVerifyMessages,
                        this.masterSecret)) {
                    throw new SslErrorException(
                            "Client signature is not valid", 42);
                }
            } catch (GeneralSecurityException e) {
                throw new SslErrorException(
                        "Error during client signature verify ", e, 42);
            }
        }

    }

    /**
     * this.receivedClientKeyExchange holds the key exchange message received, cast here to the client
     * message types. Without it, nothing is derived.
     */
    void deriveMasterSecret() {
        if (this.receivedClientKeyExchange != null) {
            // RSA: the premaster is decrypted with the server key, the context's random source and
            // the version the client offered in ClientHello.
            if (this.keyExchange
                    == CipherSuite3.KeyExchange.RSA) {
                RsaClientKeyExchange message =
                        (RsaClientKeyExchange) this.receivedClientKeyExchange;
                message.decryptPremaster(this.localPrivateKey,
                        this.sslContext.getRandom(), this.clientVersion);
                this.premasterSecret = message.getPremasterSecret();
            } else if (this.keyExchange
                    == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {
                // A nonzero getPrefixLength takes the client's public value from the message. Zero
                // falls back to this.peerPublicKey, which must then be set, or alert 40 follows.
                if (this.receivedClientKeyExchange.getPrefixLength() != 0) {
                    DHClientKeyExchange dhKeyExchangeMsg =
                            (DHClientKeyExchange) this.receivedClientKeyExchange;
                    // this.dhKeyExchange is set only when ephemeral parameters were sent. Otherwise the
                    // certificate's p, g and q apply.
                    if (this.dhKeyExchange != null) {
                        this.premasterSecret =
                                dhKeyExchangeMsg.computeSecret(this.dhKeyExchange);
                    } else {
                        this.premasterSecret =
                                dhKeyExchangeMsg.computeSharedSecret(this.dhG, this.dhP, this.dhQ,
                                        (DHPrivateKey) this.localPrivateKey);
                    }
                } else {
                    if (this.peerPublicKey == null) {
                        throw new SslErrorException(
                                "Client public key not received when expected",
                                40);
                    }

                    this.premasterSecret =
                            DhKeyExchange.computeSecret(
                                    (DHPrivateKey) this.localPrivateKey,
                                    (DHPublicKey) this.peerPublicKey,
                                    this.jceProvider);
                }

                // Only the DH premaster has its leading zero bytes stripped before master secret
                // derivation.
                this.stripPremasterLeadingZeros();
            } else if (this.keyExchange
                    == CipherSuite3.KeyExchange.ECDH) {
                if (this.receivedClientKeyExchange.getPrefixLength() != 0) {
                    // localKeyPair exists only after createKeyExchange sent an ephemeral ECDH key;
                    // otherwise the static private key from the certificate is used.
                    if (this.localKeyPair != null) {
                        this.premasterSecret = ((EcKeyExchange)
                                this.receivedClientKeyExchange)
                                .deriveSecret(this.localKeyPair,
                                        this.ecParams);
                    } else {
                        this.premasterSecret = ((EcKeyExchange)
                                this.receivedClientKeyExchange)
                                .deriveSecret(this.localPrivateKey,
                                        this.ecParams);
                    }
                } else {
                    if (this.peerPublicKey == null) {
                        throw new SslErrorException(
                                "Client public key not received when expected",
                                40);
                    }

                    this.premasterSecret =
                            EcKeyUtil.deriveSecret(this.peerPublicKey,
                                    this.localPrivateKey, this.jceProvider);
                }
            } else if (this.keyExchange
                    == CipherSuite3.KeyExchange.PSK) {
                // PSK: the key is looked up by the identity the client sent, and encodeIdentity
                // turns it into the premaster.
                PskClientKeyExchange pskMessage =
                        (PskClientKeyExchange) this.receivedClientKeyExchange;
                byte[] pskKey =
                        this.sslContext.getPskKeyManager()
                                .getKey(pskMessage.getClientId());
                this.premasterSecret = pskMessage.encodeIdentity(pskKey);
            }

            // The MAC's hash names the TLS 1.2 PRF when isSuiteB() holds, as in deriveKeys.
            String bulkName = isSuiteB()
                ? this.negotiatedSuite.getMacName() : null;
            this.masterSecret =
                    KeyDerivation.masterSecret(this.premasterSecret,
                            this.clientRandom, this.serverRandom,
                            this.jceProvider, this.protocolCode, bulkName);
            // The master secret is stored in the session for later resumption, and the premaster
            // bytes are cleared before the keys are derived.
            this.currentSession.setMasterSecret(this.masterSecret);
            SensitiveDataClearer.clear(this.premasterSecret);
            this.deriveKeys();
        }
    }

    /**
     * Switches the engine's read side to the client's write key, IV and MAC key. The last argument
     * is true when a truncated HMAC extension was negotiated or restored.
     */
    void notifyHandshakeComplete() {
        this.engine.changeReadCipher(this.negotiatedSuite, this.clientWriteKey,
                this.clientIv, this.clientMacKey, this.sessionTicket != null);
    }
}
