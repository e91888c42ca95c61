/*
 * Drives a two-round CT-KIP provisioning exchange. startNewTokenRequest builds the first
 * ClientRequest PDU, and each round goes through sendPduAndGetResponse, which wraps the PDU in a
 * SOAP envelope, queues it on the shared SecureVolleyClient and blocks until the response latch
 * opens. Each response text goes to CtkipSession.processIncomingPacket, which yields the
 * second-round PDU and then handles the final answer, after which getPinHandling is given the
 * ActivationStore. Raw response bytes are also kept in responseBuffer and passed to loadXml on the
 * ActivationStore. readResponse reads the tokenId held by the XmlCodec the session was built on.
 */
package com.rsa.mfasecuridlib.internal;

import android.text.TextUtils;

import com.rsa.mfasecuridlib.exception.CtkipCommunicationException;
import com.rsa.mfasecuridlib.exception.CtkipException;
import com.rsa.mfasecuridlib.exception.CtkipInvalidActivationCodeException;
import com.rsa.mfasecuridlib.exception.CtkipUntrustedCertException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs the CT-KIP token provisioning exchange over SOAP.
 */
public class SoapTokenClient {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.v8";

    /**
     * Built in the constructor around soapClient, so both share one XmlCodec.
     */
    public CtkipSession protocolHandler;
    public ActivationStore responseHandler;

    /**
     * Holds the latest raw response; created lazily in sendPduAndGetResponse and closed and
     * dropped by startNewTokenRequest after each round.
     */
    public ByteArrayOutputStream responseBuffer;
    /**
     * Holds the doTrustAllCertsByDefault constructor flag, copied onto every CtkipRequest.
     */
    public final boolean secure;

    public SecureVolleyClient session;
    
    public final XmlCodec soapClient;

    /**
     * Creates the client; the connection, settings and response handler are required.
     *
     * @param aConnection The transport through which requests are queued.
     * @param settings Settings used to build the protocol messages.
     * @param responseHandler Receives the raw server responses.
     * @param doTrustAllCertsByDefault Flag passed on with every request.
     */
    public SoapTokenClient(SecureVolleyClient aConnection, Marker2 settings, ActivationStore responseHandler, boolean doTrustAllCertsByDefault) throws InvalidParameterException {
        // All three collaborators are required; any null ends construction with
        // InvalidParameterException 2330 before any field is assigned.
        if (aConnection == null || settings == null || responseHandler == null) {
            SecurIdHelper.logWarn(TAG, "CtkipSoapClient", "data is null");
            throw new InvalidParameterException(2330);
        }

        soapClient = new XmlCodec(settings);
        this.protocolHandler = new CtkipSession(this.soapClient);

        this.responseHandler = responseHandler;
        this.session = aConnection;

        this.secure = doTrustAllCertsByDefault;
    }

    public String readResponse() throws CtkipException {
        XmlCodec codec = soapClient;
        // requireInitialized runs first and may throw CtkipException; the tokenId bytes are then
        // decoded with the platform default charset.
        codec.requireInitialized();
        return new String(codec.tokenId);
    }

    /**
     * Wraps the given PDU in a SOAP envelope and submits a service request to the URL specified.
     *
     * @param aURL           The URL of the service to hit.
     * @param activationCode The activation code sent with the request.
     * @param ctkipOpr       The ctkip operation.
     * @param aPdu           The raw PDU to submit, without SOAP envelope.
     * @return               The response from the server as text.
     */
    public final String sendPduAndGetResponse(String aURL, String activationCode, String ctkipOpr, String aPdu)
                                     throws CtkipCommunicationException,
                                     CtkipUntrustedCertException {
        TokenRecord7 ctkipHttpResponse;
        String ctkipRespBase64;

        SecurIdHelper.logInfo(TAG, "sendPduAndGetResponse", "start");

        // The PDU is spliced into the envelope as raw text without escaping, so it must already be
        // well-formed XML.
        String soapReqBuf = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " Version=\"1.0\">" +
                " <soapenv:Body>" +
                " " + aPdu + "" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        // remember the URL while its request is in flight
        synchronized (session) {
            // An empty or null URL is never tagged, and a URL already tagged is not added twice.
            if (!TextUtils.isEmpty(aURL) && !session.requestTags.contains(aURL)) {
                session.requestTags.add(aURL);
            }
        }
        SecurIdHelper.logVerboseWithDetails(TAG, "sendPduAndGetResponse", "request to url: ", aURL);
        CtkipRequest request = new CtkipRequest(ctkipOpr, activationCode, aURL, soapReqBuf.getBytes(), secure);
        // Queuing and waiting both happen under the session lock. Only one request per session is
        // in flight, and other threads that lock session block for up to the whole wait.
        // session.trustAllCertificates reflects this request only while it waits.
        synchronized (session) {
            SecurIdHelper.logInfo(SecureVolleyClient.TAG, "addToRequestQueue", "adding http request to a queue");
            session.trustAllCertificates = request.secure;
            session.requestQueue.add(request.buildRequest());
            // A placeholder response with version 4004 is created before waiting; it is replaced
            // by request.response after await returns, and kept only when the wait is interrupted.
            ctkipHttpResponse = new TokenRecord7();
            ctkipHttpResponse.version = 4004;
            try {
                // wait up to 30 seconds for the response
                request.responseLatch.await(30L, TimeUnit.SECONDS);
                ctkipHttpResponse = request.response;
            } catch (InterruptedException e) {
                SecurIdHelper.logInfo(SecureVolleyClient.TAG, "addToRequestQueue", "no http response retrieved");
                // An interrupt leaves the placeholder in place with version 4005, which later
                // falls into the CtkipCommunicationException branch.
                ctkipHttpResponse.version = 4005;
            }
            // Reset before leaving the lock, so between requests the session reports false.
            session.trustAllCertificates = false;
        }
        synchronized (session) {
            // Removes the tag added before queuing, now that this request has finished.
            if (!TextUtils.isEmpty(aURL) && session.requestTags.contains(aURL)) {
                session.requestTags.remove(aURL);
            }
        }

        // Version 0 is the only path that returns text; any other value throws below.
        if (ctkipHttpResponse.version == 0) {
            // The body bytes live in iv. They are decoded as UTF-8 for the return value, and an
            // empty or missing body throws CtkipCommunicationException 2332.
            if (ctkipHttpResponse.iv != null && ctkipHttpResponse.iv.length != 0) {
                ctkipRespBase64 = SecurIdHelper.bytesToUtf8String(ctkipHttpResponse.iv);
            } else {
                SecurIdHelper.logWarn(TAG, "sendPduAndGetResponse", "empty response");
                throw new CtkipCommunicationException(2332);
            }

            // The buffer is reused across calls: cleared if it exists, created if
            // startNewTokenRequest dropped it, so it holds only this response.
            if (responseBuffer != null) {
                responseBuffer.reset();
            }

            if (responseBuffer == null) {
                responseBuffer = new ByteArrayOutputStream();
            }

            try {
                responseBuffer.write(ctkipHttpResponse.iv);

            } catch (IOException e) {
                throw new CtkipCommunicationException(2331);
            }

            if (responseHandler != null) {
                if ((responseBuffer != null) && (responseBuffer.size() > 0)) {
                    try {
                        // The same bytes are handed to the ActivationStore as XML; only a
                        // non-empty buffer is passed.
                        responseHandler.loadXml(responseBuffer.toByteArray());

                    } catch (Exception e) {
                    }
                }
            }

            return ctkipRespBase64;
        }


        // 4001 maps to CtkipUntrustedCertException; every other non-zero version, including 4005
        // from an interrupt, becomes CtkipCommunicationException carrying that version as its
        // code.
        if (ctkipHttpResponse.version == 4001) {
            SecurIdHelper.logWarn(TAG, "sendPduAndGetResponse", "ctkip untrusted connection");
            throw new CtkipUntrustedCertException(ctkipHttpResponse.version);
        } else {

            SecurIdHelper.logWarn(TAG, "sendPduAndGetResponse", "ctkip http error " + ctkipHttpResponse.version);
            throw new CtkipCommunicationException(ctkipHttpResponse.version);
        }
    }

    
    /**
     * Runs the two-round CT-KIP exchange with the server.
     *
     * @param aURL The URL to the server.
     * @param activationCode The activation code sent as AuthData.
     * @param keyId Sent as ProvisioningData.
     * @param hmac Appended to the ClientHello message.
     */
    public void startNewTokenRequest(String aURL, String activationCode, String keyId, String hmac)
            throws CtkipException,
            EncryptFailException,
            InvalidParameterException {
        // All three inputs are required; a null one throws InvalidParameterException 2330 before
        // the session is touched.
        if (activationCode == null || keyId == null || hmac == null) {
            SecurIdHelper.logWarn(TAG, "startNewTokenRequest", "data is null");

            throw new InvalidParameterException(2330);
        }

        // These session fields feed the first-round message built below: authData and
        // provisioningData go into ClientRequest, and pendingRequest is appended inside
        // ClientHello.
        protocolHandler.authData = activationCode;
        protocolHandler.provisioningData = keyId;
        protocolHandler.pendingRequest = hmac;

        SecurIdHelper.logInfo(TAG, "startNewTokenRequest", "first round");
        SecurIdHelper.logInfo(CtkipSession.TAG, "startNewTokenRequest", "start");
        String clientRequest = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">"
                + (protocolHandler.authData != null
                        ? protocolHandler.xmlCodec.buildElement("AuthData", "", protocolHandler.authData)
                        : protocolHandler.xmlCodec.buildElement("AuthData", "", ""));
        // ProvisioningData is sent as a binary element built from the bytes of the key id, while
        // AuthData goes in as text.
        clientRequest = clientRequest
                + (protocolHandler.provisioningData != null
                        ? protocolHandler.xmlCodec.buildBinaryElement("ProvisioningData", "", protocolHandler.provisioningData.getBytes())
                        : protocolHandler.xmlCodec.buildElement("ProvisioningData", "", ""));
        XmlCodec codec = protocolHandler.xmlCodec;
        String helloExtension = protocolHandler.pendingRequest;
        // ClientHello advertises one supported key type, one encryption algorithm and one MAC
        // algorithm, followed by the hmac string unchanged.
        String clientHello = "<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> "
                + "<SupportedKeyTypes xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</Algorithm> </SupportedKeyTypes> <SupportedEncryptionAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.w3.org/2001/04/xmlenc#rsa-1_5</Algorithm> </SupportedEncryptionAlgorithms> <SupportedMACAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes</Algorithm> </SupportedMACAlgorithms> "
                + (helloExtension == null ? "" : helloExtension)
                + "</ClientHello> ";
        codec.state = 1;
        // The first-round PDU nests the whole ClientHello as the binary Request element inside
        // ClientRequest.
        String firstRoundPdu = clientRequest
                + protocolHandler.xmlCodec.buildBinaryElement("Request", "", clientHello.getBytes())
                + "</ClientRequest>";
        String responsePdu = this.sendPduAndGetResponse(aURL, activationCode, "processClientMessage", firstRoundPdu);
        SecurIdHelper.logVerboseWithDetails(TAG, "startNewTokenRequest", "end of first round", responsePdu);

        try {
            // processIncomingPacket parses the first response and returns the PDU to send as the
            // second round.
            String secondRoundPdu = protocolHandler.processIncomingPacket(responsePdu);
            // Dropping the buffer here makes the next sendPduAndGetResponse create a fresh one.
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                } catch (IOException e) {
                }
                responseBuffer = null;
            }


            SecurIdHelper.logInfo(TAG, "startNewTokenRequest", "second round");

            responsePdu = this.sendPduAndGetResponse(aURL, activationCode, "processClientMessage", secondRoundPdu);
            SecurIdHelper.logVerboseWithDetails(TAG, "startNewTokenRequest", "end of second round", responsePdu);
            // The second response is parsed for its effect on the session; its return value is not
            // used.
            protocolHandler.processIncomingPacket(responsePdu);
            

            // Reached only when both rounds were processed without an exception.
            protocolHandler.getPinHandling(responseHandler);
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                } catch (IOException ioe) { }
                responseBuffer = null;
            }
        }
        catch (CtkipException cee) {
            // When a CtkipException is caught, the check looks at the text of whichever round's
            // response arrived last. If it contains the invalid-code phrase, the error becomes
            // CtkipInvalidActivationCodeException 2319; otherwise it is rethrown unchanged.
            if (responsePdu != null && responsePdu.contains("Invalid authorization code")) {
                SecurIdHelper.logInfo(TAG, "startNewTokenRequest", "incoming pdu contains invalid auth code");
                throw new CtkipInvalidActivationCodeException(cee.getMessage(), 2319);
            }
            else {
                SecurIdHelper.logInfo(TAG, "startNewTokenRequest", "exception happened");
                throw cee;
            }
        }
    }
}
