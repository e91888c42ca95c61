/*
 * Creates SSLEngines over this context: each call wraps a new SSLRecordEngine in an
 * SslEngineAdapter and refuses before init completes. Only createEngine records the peer host and
 * port.
 */
package com.rsa.sslj.handshake;

import javax.net.ssl.SSLEngine;

public abstract class EngineSSLContext extends BaseSSLContext
{
	public EngineSSLContext(FipsProvider cfg)
	{
		super(cfg);
	}

	
	
	protected SSLEngine createEngine(String peerHost, int peerPort)
	{
		if (!initialized)
			throw new IllegalStateException("SSLContext not initialized");
		
		SSLRecordEngine engine = new SSLRecordEngine(this);
		engine.setPeer(peerHost, peerPort);
		return new SslEngineAdapter(engine);
	}



	protected SSLEngine createDefaultEngine()
	{
		if (!initialized)
			throw new IllegalStateException("SSLContext not initialized");
		
		SSLRecordEngine engine = new SSLRecordEngine(this);
		return new SslEngineAdapter(engine);
	}
}
