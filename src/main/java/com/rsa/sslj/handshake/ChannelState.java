package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Because this extends ClearableKey, a channel state can be passed to SensitiveDataClearer.clear
 * and wiped.
 */
public interface ChannelState extends ClearableKey{
	void setWindow(int position, int limit);
	void fill(int length, ByteBuffer fragment);
	void transfer(List expel, List deflate, boolean clientSide);
	void setFlags(boolean doAuthRequired, boolean requireClientAuth);
	boolean isHandshaking();
	SessionEntry getConnectionInfo();
}
