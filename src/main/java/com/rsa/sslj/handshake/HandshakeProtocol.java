/*
 * Shared client and server TLS handshake engine. fill takes handshake and change-cipher-spec
 * records from the record layer and reassembles handshake messages that span records in
 * inputBuffer. It passes each whole message to processHandshakeMessage, which checks the type
 * against handshakeState (the type expected next), parses the message, appends its bytes to the
 * handshakeMessages transcript and advances the state. Subclasses supply the hello,
 * certificate-request, key-exchange preparation and change-cipher-spec steps. Finished
 * verification ends the handshake and caches the session. deriveKeys splits the master secret into
 * MAC keys, write keys and IVs, which the change-cipher-spec methods hand to the record layer, and
 * clear wipes them.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.GrowableBuffer;
import com.rsa.jsse.engine.util.JsseUtil;
import com.rsa.jsse.engine.util.ZeroizableSecretKey;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionContext;

public abstract class HandshakeProtocol implements ChannelState {

   /**
    * Not a message type: it marks that the next record must be a change cipher spec, which
    * processChangeCipherSpec checks before accepting one.
    */
   protected static final int READY_STATE = 100;

   /**
    * 102400 bytes, header included. Larger messages are rejected with alert 47 as soon as their
    * header is seen.
    */
   private static final int MAX_HANDSHAKE_SIZE = 100 * 1024;

   /**
    * Applied to the 4-byte int read at a message start, this drops the type byte and keeps the
    * 24-bit body length.
    */
   private static final int UINT24_MASK = 0x00FFFFFF;

   private static final int HANDSHAKE_HEADER_LENGTH = 4;

   private static final int INITIAL_BUFFER_SIZE = 64 * 1024;

   protected byte[] clientIv;

   /**
    * Transcript of every recorded handshake message in order, fed to Finished and
    * CertificateVerify. It is created lazily by recordHandshakeMessage and dropped once a Finished
    * verifies.
    */
   protected GrowableBuffer handshakeMessages;

   protected X509Certificate[] peerCertificates;

   protected JsafeJCE jceProvider;

   protected PublicKey localPublicKey;

   protected PrivateKey localPrivateKey;

   protected PublicKey peerPublicKey;

   /**
    * Chooses which parser handles a ServerKeyExchange (12) or ClientKeyExchange (16).
    */
   protected CipherSuite3.KeyExchange keyExchange;
   /** The suite's key exchange is static DH / static ECDH: the certificate key takes part in it. */
   protected boolean staticDh;
   protected boolean staticEcdh;

   protected byte[] serverIv;

   protected boolean sessionReady;

   protected boolean clientCertOptional;

   protected boolean clientCertRequired;

   protected BigInteger dhP;

   protected BigInteger dhG;

   protected BigInteger dhQ;

   protected DhKeyExchange dhKeyExchange;

   protected KeyPair localKeyPair;

   protected NamedCurve ecParams;

   protected boolean sentFinished;

   protected boolean receivedFinished;

   /**
    * Holds the handshake type expected next, READY_STATE, or 20 after a change cipher spec.
    */
   protected int handshakeState;

   protected RecordLayer engine;

   protected BaseSSLContext sslContext;

   protected ProtocolVersion protocolVersion;

   protected int protocolCode;

   protected CipherSuite2 negotiatedSuite;

   protected boolean handshakeInProgress;

   protected byte[] clientRandom;

   protected byte[] serverRandom;

   protected SessionEntry currentSession;

   protected SessionEntry previousSession;

   protected List enabledProtocols;

   protected List cipherSuites;

   protected boolean secureRenegotiation = false;

   /**
    * Verify data of the latest Finished sent or received by each side; both are empty until a
    * Finished is handled.
    */
   protected byte[] clientFinished = new byte[0];

   protected byte[] serverFinished = new byte[0];

   abstract void onChangeCipherSpec();

   abstract void prepareKeyExchange();

   protected boolean renegotiationPending = false;

   protected boolean sessionCreation;

   protected KeyExchangeBase receivedClientKeyExchange;

   protected CertificateVerify certificateVerify;

   protected KeyExchangeHandler receivedServerKeyExchange;

   protected ServerHelloDone serverHelloDone;

   protected byte[] certificateVerifyMessages;

   protected byte[] premasterSecret;

   protected EmptyExtension sessionTicket;

   /**
    * The JCE provider comes from the context's configuration, and serverMode stays fixed for the
    * life of the object.
    */
   HandshakeProtocol(RecordLayer engine, BaseSSLContext sslContext, String peerName, int peerPort, byte[] seedMaterial, boolean server) {

      this.engine = engine;
      this.sslContext = sslContext;
      jceProvider = this.sslContext.getConfig().jce;
      this.peerName = peerName;
      this.peerPort = peerPort;
      this.seedMaterial = seedMaterial;
      serverMode = server;
   }

   protected String clientAlias;

   protected String peerName;

   protected int peerPort;

   protected byte[] seedMaterial;

   protected boolean resumed;

   protected byte[] masterSecret;

   protected SecretKey clientMacKey;

   protected SecretKey serverMacKey;

   protected SecretKey clientWriteKey;

   protected SecretKey serverWriteKey;

   protected X509Certificate[] peerCertificateChain;

   protected boolean serverMode;

   protected SignatureScheme sessionInfo;

   /**
    * Unconsumed bytes of partial handshake messages kept between fill calls, in read mode:
    * position to limit is pending data.
    */
   private ByteBuffer inputBuffer;

   // Appends data to the buffer holding incomplete handshake messages, growing or compacting it as needed.
   private void appendInput(ByteBuffer newInput) {

      // The old buffer is kept so its unread bytes can be copied when a larger buffer replaces it.
      ByteBuffer oldInput = inputBuffer;
      int start = 0;
      // First use: the capacity is at least 64 KiB, or the incoming size if that is larger.
      if (inputBuffer == null)
         inputBuffer = ByteBuffer.allocate(Math.max(INITIAL_BUFFER_SIZE, newInput.remaining()));
      else if (newInput.remaining() > inputBuffer.capacity() - inputBuffer.remaining()) {
         // Grows when the incoming bytes exceed capacity minus unread bytes. For example, with
         // capacity 65536, 60000 unread and 10000 new, the free space is 5536, so the size doubles
         // once to 131072 and the unread bytes are copied to its start.
         int size = inputBuffer.capacity();
         do {
            size *= 2;
         } while (newInput.remaining() > size - inputBuffer.remaining());
         inputBuffer = ByteBuffer.allocate(size);
         inputBuffer.put(oldInput);
      }
      else if (newInput.remaining() > inputBuffer.capacity() - inputBuffer.limit())
         inputBuffer.compact();
      else {
         // Here the new bytes fit after the current limit, so the unread bytes stay where they are
         // and reading restarts from their old position. In the grow and compact cases they move
         // to index 0, so start stays 0.
         start = inputBuffer.position();
         ((Buffer) inputBuffer).position(inputBuffer.limit());
         ((Buffer) inputBuffer).limit(inputBuffer.capacity());
      }
      // Flips to read mode over old plus new bytes: the limit marks the end of the data and the
      // position moves back to the first unread byte.
      inputBuffer.put(newInput);
      ((Buffer) inputBuffer).limit(inputBuffer.position());
      ((Buffer) inputBuffer).position(start);
   }

   /**
    * Alert 10 is the TLS unexpected_message alert.
    */
   protected void unexpectedMessage(int contentType) {

      throw new SslErrorException("Unexpected message " + contentType, 10);
   }

   @Override
   public void processAlert(int alertLevel, int alertDescription) {

      // Warning-level (1) no_certificate (41) and no_renegotiation (100) become fatal errors;
      // other alerts are ignored here.
      if ((alertLevel == 1) && (alertDescription == 41)) throw new SslErrorException("Unexpected warning alert NO_CERTIFICATE", 10);
      if ((alertLevel == 1) && (alertDescription == 100)) throw new SslErrorException("Unexpected warning alert NO_RENEGOTIATION", 10);

   }

   @Override
   public void fill(int contentType, ByteBuffer message) {

      // 20: change cipher spec record
      if (contentType == RecordCodec.CONTENT_CHANGE_CIPHER_SPEC) {

         // A change cipher spec is rejected while a partial handshake message is still buffered.
         if ((inputBuffer != null) && inputBuffer.hasRemaining()) unexpectedMessage(contentType);
         processChangeCipherSpec(message);
         return;
      }
      // 22: handshake record
      if (contentType != RecordCodec.CONTENT_HANDSHAKE) unexpectedMessage(contentType);
      // Fast path: with nothing buffered, messages are parsed straight from the record without
      // copying.
      if ((inputBuffer == null) || !inputBuffer.hasRemaining()) {

         ByteBuffer source = message;
         boolean processedMessage = false;

         while (source.remaining() >= HANDSHAKE_HEADER_LENGTH) {

            // type byte followed by a 24-bit body length
            int messageLength = (source.getInt(source.position()) & UINT24_MASK) + HANDSHAKE_HEADER_LENGTH;
            // Size is checked before completeness, so an oversized message fails on its header
            // alone. For example, header bytes 0B 00 01 2C give 0x12C = 300, plus 4 = 304.
            if (messageLength > MAX_HANDSHAKE_SIZE) throw new SslErrorException("Received handshake message is larger than the maximum size", 47);
            // A message cut short by the record end is left for the next record.
            if (source.remaining() < messageLength) break;

            // The duplicate shares the bytes; its limit confines it to exactly one message while
            // the source moves past that message.
            ByteBuffer handshake = source.duplicate();
            ((Buffer) source).position(source.position() + messageLength);
            ((Buffer) handshake).limit(source.position());

            // Only a Finished makes processHandshakeMessage return true, so this flag means the
            // handshake just completed.
            if (processHandshakeMessage(handshake)) {
               if (!processedMessage) processedMessage = true;
            }
         }

         // Leftover partial bytes are copied into inputBuffer because the record buffer is not
         // kept.
         if (message.hasRemaining()) appendInput(message);
         else if (processedMessage && (inputBuffer != null) && !inputBuffer.hasRemaining()) inputBuffer = null;
      }
      else {

         // Slow path: new bytes join the buffered ones and are parsed in place, so consumed
         // messages advance inputBuffer's own position.
         appendInput(message);
         message = inputBuffer;

         boolean processedMessage = false;

         while (message.remaining() >= HANDSHAKE_HEADER_LENGTH) {

            int messageLength = (message.getInt(message.position()) & UINT24_MASK) + HANDSHAKE_HEADER_LENGTH;
            if (messageLength > MAX_HANDSHAKE_SIZE) throw new SslErrorException("Received handshake message is larger than the maximum size", 47);
            if (message.remaining() < messageLength) break;

            ByteBuffer handshake = message.duplicate();
            ((Buffer) message).position(message.position() + messageLength);
            ((Buffer) handshake).limit(message.position());

            if (processHandshakeMessage(handshake)) {
               if (!processedMessage) processedMessage = true;
            }
         }

         // The buffer is released only after a Finished with nothing left over; otherwise it is
         // kept for reuse.
         if (processedMessage && (inputBuffer != null) && !inputBuffer.hasRemaining()) inputBuffer = null;
      }
   }

   abstract void processHelloRequest(HelloRequestMessage hello);

   abstract void processServerHello(ServerHello message);

   void processCertificate(CertificateMessage message) {

      // On a client renegotiation the server's leaf certificate must be the same object as before,
      // or equal to it, or alert 42 (bad_certificate) is raised.
      if (!serverMode && previousSession != null && peerCertificateChain != null && peerCertificateChain.length > 0) {

         if (!(peerCertificateChain[0] == message.getCertificates()[0] || peerCertificateChain[0].equals(message.getCertificates()[0])))
            throw new SslErrorException("Certificate changed during renegotiation.", 42);
      }

      peerCertificateChain = message.getCertificates();

      // An empty or missing chain is rejected with alert 42.
      if (peerCertificateChain == null || peerCertificateChain.length <= 0) {
         throw new SslErrorException("No certificates found for authentication", 42);
      }
      try {
         if (!serverMode) {
            // A client checks the server chain using the key-exchange name as the auth type. A
            // server checks the client chain using the leaf key's algorithm. The final flag is
            // true only on the client side.
            String authType = negotiatedSuite.getKeyExchange().toString();
            sslContext.checkTrusted(peerCertificateChain, authType, true);
         }
         else {
            sslContext.checkTrusted(peerCertificateChain, peerCertificateChain[0].getPublicKey().getAlgorithm(), false);
         }

         peerPublicKey = peerCertificateChain[0].getPublicKey();

         // When the normalized algorithm name is "EC", the key is rebuilt through EcKeyUtil with
         // this provider.
         if (SignatureAlgorithmName.normalize(peerPublicKey.getAlgorithm()).equals("EC")) {
            peerPublicKey = EcKeyUtil.toEcPublicKey(peerPublicKey, jceProvider);
         }
         // The session records the chain only after the trust check passes.
         currentSession.setPeerCertificates(peerCertificateChain);

      }
      catch (CertificateException e) {
         throw new SslErrorException("Certificate not verified.", e, 42);
      }
   }

   abstract void processCertificateRequest(CertificateRequest message);

   abstract void processClientHello(ClientHelloMessage message);

   void verifyFinished(FinishedMessage message, byte[] messagesBeforeFinished) {

      boolean peerIsServer = !serverMode;
      String digestAlg = null;
      // The Finished digest is the Suite B suite's MAC name, or SHA256 from TLS 1.2 on; otherwise
      // it stays null.
      if (isSuiteB()) digestAlg = negotiatedSuite.getMacName();
      else if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) digestAlg = "SHA256";

      if (!message.verify(peerIsServer, messagesBeforeFinished, masterSecret, protocolCode, digestAlg)) {
         String role = peerIsServer ? "Server" : "Client";
         throw new SslErrorException(role + " Finished did not verify", 40);
      }

      if (serverMode) {

         // State 1 makes the server expect a new ClientHello next. In a full handshake the server
         // answers the client's Finished with its own change cipher spec and Finished; in a
         // resumed one it already sent them first.
         handshakeState = 1;
         engine.setEncrypted(resumed);

         if (!resumed) {
            sendChangeCipherSpec();
            // The transcript now includes the client's Finished, because the caller recorded it
            // before verifying.
            sendFinished(handshakeMessages.toByteArray(), true);
         }
         clientFinished = message.getVerifyData();
      }
      else {

         // State 0 leaves the client expecting only a HelloRequest. The client sends its own
         // Finished after the server's only when resuming.
         handshakeState = 0;
         engine.setEncrypted(!resumed);
         if (resumed) {
            sendChangeCipherSpec();
            sendFinished(handshakeMessages.toByteArray(), true);
         }
         serverFinished = message.getVerifyData();
      }
      // The transcript is dropped and the finished session becomes the one returned by
      // getConnectionInfo.
      handshakeInProgress = false;
      handshakeMessages = null;
      currentSession.setLastAccessTime(System.currentTimeMillis());
      previousSession = currentSession;

      SSLSessionContext context = null;

      // serverMode is set by ServerHandshaker and clear in ClientHandshake.
      if (!serverMode && peerName != null && peerPort != -1) {
         context = sslContext.getClientSessionContext();
      }
      else if (serverMode) {
         context = sslContext.getServerSessionContext();
      }
      else {
         return;
      }

      // The cast requires the context's session context to be a SessionContextImpl.
      SessionContextImpl cache = (SessionContextImpl) context;
      cache.addSession(currentSession);
   }

   protected void sendHandshakeMessage(HandshakeMessage message) {

      ByteBuffer handshakeBuffer = message.allocateBuffer();
      message.write(handshakeBuffer);
      ((Buffer) handshakeBuffer).flip();

      // Every message except HelloRequest (type 0) joins the transcript before it is sent.
      // Recording rewinds the buffer to 0, so the whole message is sent.
      if (message.getMessageType() != 0) recordHandshakeMessage(handshakeBuffer, 0);
      engine.sendRecord(RecordCodec.CONTENT_HANDSHAKE, handshakeBuffer);
      logSentRecord(handshakeBuffer);
      message.debugPrint(false);
   }

   void recordHandshakeMessage(ByteBuffer message, int mark) {

      // Copies bytes from mark to limit, then restores the position to mark. For a received
      // message the mark is its start and the limit its end, so exactly that one message is added.
      if (handshakeMessages == null) handshakeMessages = new GrowableBuffer();
      ((Buffer) message).position(mark);
      handshakeMessages.write(message);
      ((Buffer) message).position(mark);
   }

   protected void sendFinished(byte[] handshakeMessages, boolean callback) {

      String algorithm = null;
      if (isSuiteB()) algorithm = negotiatedSuite.getMacName();
      else if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_2) >= 0) algorithm = "SHA256";

      // The verify data covers the given transcript. sendHandshakeMessage then appends this
      // Finished to the transcript as well.
      FinishedMessage message = new FinishedMessage(serverMode, handshakeMessages, masterSecret, jceProvider, protocolCode, algorithm);
      sendHandshakeMessage(message);

      if (serverMode) {
         serverFinished = message.getVerifyData();
      }
      else {
         clientFinished = message.getVerifyData();
      }
      engine.beginAppDataPhase(callback);
   }

   boolean processHandshakeMessage(ByteBuffer message) {

      // The packet log copies the message without moving its position.
      if (Debug.isPacket()) logReceivedRecord(message);

      int begin = message.position();
      // Peeks at the type byte without advancing, so the message parser still sees the full
      // header.
      byte type = message.get(message.position());

      // A type other than the expected one is accepted only in the two cases below.
      if (type != handshakeState) {

         // a missing client certificate skips straight to the client key exchange
         if (serverMode && handshakeState == 11 && type == 16) {
            // A server expecting a Certificate (11) that gets a ClientKeyExchange (16) continues,
            // unless a client certificate is required; then alert 41 (no_certificate) is raised.
            if (clientCertRequired) {
               throw new SslErrorException("No certificates received", 41);
            }
            if (clientCertOptional && Debug.isVerbose()) {
               Debug.println("Did not receive any client certificates");
            }

         }
         else if (serverMode || handshakeState != 14 || type != 13) {
            // Besides the server case above, only a client expecting ServerHelloDone (14) may
            // instead receive a CertificateRequest (13); any other mismatch is fatal.
            unexpectedMessage(type);

         }

      }

      switch (type) {

         case 0: { // hello request

            // HelloRequest is never added to the transcript.
            HelloRequestMessage hello = new HelloRequestMessage();
            hello.read(message);
            processHelloRequest(hello);
            break;
         }

         case 1: { // client hello

            ClientHelloMessage hello = new ClientHelloMessage();
            hello.read(message);
            // Recording after read uses the saved start, so the transcript gets the raw bytes
            // including the 4-byte header.
            recordHandshakeMessage(message, begin);
            processClientHello(hello);
            break;
         }

         case 2: { // server hello

            ServerHello hello = new ServerHello();
            hello.read(message);
            recordHandshakeMessage(message, begin);
            processServerHello(hello);
            break;
         }

         case 11: { // certificate

            CertificateMessage cert = new CertificateMessage(jceProvider);
            cert.read(message);
            recordHandshakeMessage(message, begin);

            try {

               processCertificate(cert);
            }
            catch (SslErrorException e) {

               // Certificate errors are always fatal for a client. A server fails only when a
               // client certificate is required; otherwise it drops the peer key and continues
               // without client authentication.
               if (!serverMode) throw e;

               if (clientCertRequired) throw e;

               if (clientCertOptional && Debug.isVerbose()) {
                  Debug.println("Error reading client certificates " + e.getMessage());
               }
               peerPublicKey = null;
               peerCertificateChain = null;
            }
            // A server always expects ClientKeyExchange next, whether or not the certificate
            // validated.
            if (serverMode) {
               handshakeState = 16;
               return false;
            }
            // A DH server key supplies p and g. q comes from an X9.42 spec, or from the
            // known-prime table keyed by (p, g), and stays unchanged if neither has it.
            if (peerPublicKey.getAlgorithm().startsWith("Diffie")) {

               DHParameterSpec spec = ((DHPublicKey) peerPublicKey).getParams();
               dhP = spec.getP();
               dhG = spec.getG();
               if (spec instanceof com.rsa.jsafe.provider.X942DHParameterSpec) {
                  dhQ = ((com.rsa.jsafe.provider.X942DHParameterSpec) spec).getQ();
               }
               else {

                  DHParameterSpec existing = DhKeyExchange.paramSpecsByPrime.get(new DhKeyExchange.PrimeKey(dhP, dhG));
                  if (existing != null) {
                     dhQ = ((com.rsa.jsafe.provider.X942DHParameterSpec) existing).getQ();
                  }
               }
            }
            else if (peerPublicKey.getAlgorithm().equals("EC")) {
               ecParams = NamedCurve.fromPublicKey(peerPublicKey);

            }

            // When isKeyAcceptable returns true, a ServerKeyExchange (12) is expected next;
            // otherwise the state jumps to ServerHelloDone (14).
            if (KeyExchangeHandler.isKeyAcceptable(negotiatedSuite, peerPublicKey)) {
               handshakeState = 12;
               return false;
            }
            handshakeState = 14;

            break;
         }

         case 12: { // server key exchange

            // Only DH and ECDH exchanges have a ServerKeyExchange parser here; any other exchange
            // gets alert 40 (handshake_failure).
            if (keyExchange == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {
               receivedServerKeyExchange = new DhParamsMessage(protocolVersion, jceProvider);
            }
            else if (keyExchange == CipherSuite3.KeyExchange.ECDH) {
               receivedServerKeyExchange = new EcParamsMessage(protocolVersion, jceProvider);
            }
            else {
               throw new SslErrorException("Unknown/unsupported key exchange algorithm", 40);
            }
            receivedServerKeyExchange.read(message);
            recordHandshakeMessage(message, begin);
            // From 14, a CertificateRequest (13) is still allowed through the mismatch rule above.
            handshakeState = 14;

            break;
         }

         case 15: { // certificate verify

            certificateVerify = new CertificateVerify(protocolVersion);
            certificateVerify.read(message);
            // The transcript snapshot is taken before this message is recorded, because the
            // signature covers only the messages that came before it.
            certificateVerifyMessages = handshakeMessages.toByteArray();
            recordHandshakeMessage(message, begin);
            handshakeState = READY_STATE;

            break;
         }

         case 13: { // certificate request

            CertificateRequest msg = new CertificateRequest(protocolCode);
            msg.read(message);
            recordHandshakeMessage(message, begin);
            // The state is unchanged, so the client still waits for ServerHelloDone.
            processCertificateRequest(msg);

            break;
         }

         case 14: { // server hello done

            serverHelloDone = new ServerHelloDone();
            serverHelloDone.read(message);
            recordHandshakeMessage(message, begin);
            // The subclass prepares and sends its key exchange, and then only a change cipher spec
            // may follow.
            prepareKeyExchange();
            handshakeState = READY_STATE;

            break;
         }

         case 16: { // client key exchange

            // The parser is chosen by the negotiated exchange: RSA, DH, ECDH or PSK; anything else
            // gets alert 40.
            if (keyExchange == CipherSuite3.KeyExchange.RSA) {
               receivedClientKeyExchange = new RsaClientKeyExchange(jceProvider, protocolCode, sslContext.getParameterSpecs());
            }
            else if (keyExchange == CipherSuite3.KeyExchange.DIFFIE_HELLMAN) {

               receivedClientKeyExchange = new DHClientKeyExchange(jceProvider);
            }
            else if (keyExchange == CipherSuite3.KeyExchange.ECDH) {

               receivedClientKeyExchange = new EcKeyExchange(jceProvider);
            }
            else if (keyExchange == CipherSuite3.KeyExchange.PSK) {
               receivedClientKeyExchange = new PskClientKeyExchange();
            }
            else {
               throw new SslErrorException("Unknown/unsupported key exchange algorithm", 40);
            }
            receivedClientKeyExchange.read(message);
            recordHandshakeMessage(message, begin);

            try {
               // a certificate verify follows unless the peer key is used for key agreement
               if (peerPublicKey == null || peerPublicKey.getAlgorithm().startsWith("Diffie") || ("EC".equals(peerPublicKey.getAlgorithm())
                     && CertPathTrustManager
                           .isKeyUsageSet(((X509Certificate) currentSession.getPeerCertificates()[0]).getKeyUsage(), 4))) {

                  // Key-usage bit 4 is keyAgreement in X.509. No client certificate, a DH key, or
                  // an EC key allowed for key agreement needs no CertificateVerify.
                  handshakeState = READY_STATE;

               }
               else {
                  // Otherwise the client must prove key ownership with a CertificateVerify (15).
                  handshakeState = 15;
               }
            }
            catch (SSLPeerUnverifiedException e) {

               // A session without peer certificates maps to alert 40.
               throw new SslErrorException("Peer certificate unknown", 40);
            }

            break;
         }

         case 20: { // finished

            // The snapshot excludes this Finished, since the verify data covers only the earlier
            // messages. The Finished is recorded afterwards so that a reply Finished covers it.
            byte[] messagesBeforeFinished = handshakeMessages.toByteArray();

            FinishedMessage fin = new FinishedMessage(jceProvider);
            fin.read(message);
            recordHandshakeMessage(message, begin);
            verifyFinished(fin, messagesBeforeFinished);

            // This is the only case that returns true, which lets fill release inputBuffer.
            return true;
         }

         default: {

         }
      }
      return false;
   }

   void logReceivedRecord(ByteBuffer buffer) {

      // The position is restored, so logging does not consume the message.
      int start = buffer.position();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      ((Buffer) buffer).position(start);
      Debug.println("Record received (" + bytes.length + ")", bytes, true);
   }

   @Override
   public boolean isHandshaking() {

      return handshakeInProgress;
   }

   @Override
   public SessionEntry getConnectionInfo() {

      // Returns the last completed session, set when a Finished verifies; currentSession is the
      // one being negotiated.
      return previousSession;
   }

   public SessionEntry getCurrentSession() {

      return currentSession;
   }

   void reset() {

      // Secrets are wiped first, then negotiation state is dropped. previousSession and the
      // Finished verify data are kept, and processCertificate still compares against
      // previousSession on renegotiation.
      clear();

      handshakeMessages = null;
      clientAlias = null;
      certificateVerify = null;
      protocolVersion = null;
      protocolCode = 0;
      clientIv = null;
      receivedClientKeyExchange = null;
      clientMacKey = null;
      clientRandom = null;
      clientWriteKey = null;
      certificateVerifyMessages = null;
      dhG = null;
      dhP = null;
      dhQ = null;
      cipherSuites = null;
      enabledProtocols = null;
      sessionCreation = false;
      localKeyPair = null;
      dhKeyExchange = null;
      // State 1 makes a ClientHello the next acceptable message.
      handshakeState = 1;
      sentFinished = false;
      receivedFinished = false;
      keyExchange = null;
      peerCertificates = null;
      localPrivateKey = null;
      localPublicKey = null;
      masterSecret = null;
      sessionReady = false;
      peerPublicKey = null;
      premasterSecret = null;
      negotiatedSuite = null;
      sessionInfo = null;
      serverHelloDone = null;
      serverIv = null;
      receivedServerKeyExchange = null;
      serverMacKey = null;
      ecParams = null;
      sessionTicket = null;
      serverRandom = null;
      serverWriteKey = null;
      currentSession = null;
      resumed = false;

   }

   protected void sendChangeCipherSpec() {

      // The change cipher spec body is a single byte.
      ByteBuffer ccs = ByteBuffer.allocate(1);
      ChangeCipherSpecMessage msg = new ChangeCipherSpecMessage();
      msg.write(ccs);
      ((Buffer) ccs).flip();
      engine.sendRecord(RecordCodec.CONTENT_CHANGE_CIPHER_SPEC, ccs);
      logSentRecord(ccs);
      msg.trace(false);

      if (serverMode) {
         // After sending, the write side switches to this side's own keys. The last flag tells
         // whether a session ticket was negotiated.
         engine.changeWriteCipher(negotiatedSuite, serverWriteKey, serverIv, serverMacKey, sessionTicket != null);
      }
      else {
         engine.changeWriteCipher(negotiatedSuite, clientWriteKey, clientIv, clientMacKey, sessionTicket != null);
      }
   }

   private void processChangeCipherSpec(ByteBuffer message) {

      // Accepted only in READY_STATE; otherwise it is reported as unexpected type 20.
      if (handshakeState != READY_STATE) {
         unexpectedMessage(20);
      }
      ChangeCipherSpecMessage msg = new ChangeCipherSpecMessage();
      msg.read(message);
      msg.trace(true);

      if (serverMode) {

         // In a full handshake the server leaves the read switch to onChangeCipherSpec. When
         // resuming, it switches at once to the client's write keys.
         if (!resumed) {
            onChangeCipherSpec();
         }
         else {
            engine.changeReadCipher(negotiatedSuite, clientWriteKey, clientIv, clientMacKey, sessionTicket != null);
         }
      }
      else {
         // A client always reads with the server's write keys.
         engine.changeReadCipher(negotiatedSuite, serverWriteKey, serverIv, serverMacKey, sessionTicket != null);
      }

      // only a finished message may follow
      handshakeState = 20;
   }

   boolean isSuiteB() {

      // True for Suite B suites, or for special-flag suites whose MAC is at least the SHA-256
      // digest length (32 bytes). A 48-byte MAC qualifies; a 20-byte one does not.
      return negotiatedSuite.isSuiteBFlag() || (negotiatedSuite.isSpecialFlag() && (negotiatedSuite.getMacLength() >= HashAlgorithm2.SHA256.getDigestLength()));
   }

   private void logSentRecord(ByteBuffer record) {

      if (Debug.isPacket()) {
         ((Buffer) record).rewind();
         // The buffer is rewound and read up to its limit, leaving the position at the limit.
         byte[] recordData = new byte[record.limit()];
         record.get(recordData);
         Debug.println("Record sent (" + recordData.length + ")", recordData, true);
      }
   }

   protected void deriveKeys() {

      int macSize = negotiatedSuite.getMacLength();
      int ivSize = negotiatedSuite.getIvSize();
      int keySize = negotiatedSuite.getKeySize();

      String hashAlg = null;
      if (isSuiteB()) {
         hashAlg = negotiatedSuite.getMacName();
      }

      // Suite B suites take no MAC keys, so the key block holds only keys and IVs and the MAC key
      // fields stay unset.
      if (negotiatedSuite.isSuiteBFlag()) macSize = 0;
      byte[] expanded = KeyDerivation.keyBlock(masterSecret, clientRandom, serverRandom, macSize, ivSize, keySize, jceProvider, protocolCode, hashAlg);

      byte[] cClientMacSecret = new byte[macSize];
      byte[] cServerMacSecret = new byte[macSize];
      byte[] cClientKey = new byte[keySize];
      byte[] cServerKey = new byte[keySize];
      byte[] cClientIv = new byte[ivSize];
      byte[] cServerIv = new byte[ivSize];

      ByteBuffer keyBlockBuffer = ByteBuffer.wrap(expanded);
      // Slices are taken in the order client MAC, server MAC, client key, server key, client IV,
      // server IV. With MAC 20, key 16 and IV 16 the offsets are 0, 20, 40, 56, 72 and 88, for 104
      // bytes.
      keyBlockBuffer.get(cClientMacSecret);
      keyBlockBuffer.get(cServerMacSecret);
      keyBlockBuffer.get(cClientKey);
      keyBlockBuffer.get(cServerKey);
      keyBlockBuffer.get(cClientIv);
      keyBlockBuffer.get(cServerIv);

      if (macSize > 0) {
         clientMacKey = new ZeroizableSecretKey(cClientMacSecret, "Mac");
         serverMacKey = new ZeroizableSecretKey(cServerMacSecret, "Mac");
      }
      // The IV arrays are kept as fields, so they are not among the arrays wiped below.
      clientIv = cClientIv;
      serverIv = cServerIv;

      String name = negotiatedSuite.getBulkCipherName();
      if (name != null) {
         // Only the algorithm part before '/' names the key: "AES/CBC/NoPadding" gives "AES". A
         // null cipher name leaves both write keys unset.
         if (name.indexOf('/') >= 0)
            name = name.substring(0, name.indexOf('/'));
         clientWriteKey = new ZeroizableSecretKey(cClientKey, name);
         serverWriteKey = new ZeroizableSecretKey(cServerKey, name);
      }

      if (Debug.isKeyGen() || Debug.isVerbose()) {
         Debug.println("SESSION KEYS:");
         Debug.println("Client Write Key", clientWriteKey, true);
         Debug.println("Server Write Key", serverWriteKey, true);
         Debug.println("Client MAC secret", clientMacKey, true);
         Debug.println("Server MAC secret", serverMacKey, true);
         Debug.println("Client IV", clientIv, true);
         Debug.println("Server IV", serverIv, true);
      }

      // The temporary key and MAC copies and the whole key block are wiped once the key objects
      // exist.
      SensitiveDataClearer.clear(cClientKey);
      SensitiveDataClearer.clear(cServerKey);
      SensitiveDataClearer.clear(cClientMacSecret);
      SensitiveDataClearer.clear(cServerMacSecret);
      SensitiveDataClearer.clear(expanded);
   }

   protected void stripPremasterLeadingZeros() {

      byte[] dh = premasterSecret;
      premasterSecret = JsseUtil.stripLeadingZeros(premasterSecret);
      // The old array is wiped only when stripping returned a new one; if the same array came
      // back, it is still in use.
      if (premasterSecret != dh)
         SensitiveDataClearer.clear(dh);
   }

   @Override
   public void clear() {

      if (Debug.isVerbose()) Debug.println("Clearing sensitive handshake data");

      // Wipes the key pair, DH keys, session keys and IVs, and drops the premaster and master
      // secrets.
      SensitiveDataClearer.clear(localKeyPair);
      localKeyPair = null;
      if (dhKeyExchange != null) {
         SensitiveDataClearer.clear(dhKeyExchange.getPrivateKey());
         SensitiveDataClearer.clear(dhKeyExchange.getPublicKey());
         dhKeyExchange = null;
      }
      premasterSecret = null;
      masterSecret = null;
      SensitiveDataClearer.clear(clientWriteKey);
      clientWriteKey = null;
      SensitiveDataClearer.clear(serverWriteKey);
      serverWriteKey = null;
      SensitiveDataClearer.clear(clientMacKey);
      clientMacKey = null;
      SensitiveDataClearer.clear(serverMacKey);
      serverMacKey = null;
      SensitiveDataClearer.clear(clientIv);
      clientIv = null;
      SensitiveDataClearer.clear(serverIv);
      serverIv = null;
   }
}
