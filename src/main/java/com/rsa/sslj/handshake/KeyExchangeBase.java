package com.rsa.sslj.handshake;

/**
 * Base of the ClientKeyExchange messages (RSA, DH, ECDH, PSK).
 */
public abstract class KeyExchangeBase extends HandshakeMessage
{
    @Override
    public int getMessageType()
    {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }
}
