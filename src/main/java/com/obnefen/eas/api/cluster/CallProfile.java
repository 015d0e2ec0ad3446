package com.obnefen.eas.api.cluster;

/**
 * One way of reaching an object: a profile of its IOR with the client connection for it, as a
 * CallRouter is offered it when it picks where a call goes.
 */
public interface CallProfile {
	ServerInfo getServerInfo();

	String getHostName();

	int getPort();

	boolean isLocal();

	boolean isConnected();

	boolean isSecure();
}
