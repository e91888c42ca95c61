/*
 * Operations a connection state offers: taking alerts and fragments, starting a handshake, setting
 * client-auth flags, and reporting handshake status and session.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.List;

public interface ChannelState extends ClearableKey{
	void processAlert(int alertLevel, int alertDescription);
	void fill(int contentType, ByteBuffer fragment);
	void startHandshake(List enabledProtocols, List cipherSuites, boolean sessionCreation);
	void setFlags(boolean wantClientAuth, boolean needClientAuth);
	boolean isHandshaking();
	SessionEntry getConnectionInfo();
}
