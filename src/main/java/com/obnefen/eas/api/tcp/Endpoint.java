package com.obnefen.eas.api.tcp;

import java.net.InetAddress;

/**
 * Listening TCP endpoint with a local address, port, secure and local flags, a connection backlog
 * and a handler that receives new connections.
 */
public interface Endpoint
{
	public InetAddress getLocalAddress();
	public int getPort();

	public boolean isSecure();
	public boolean isLocal();

	public void setBacklog(int backlog);
	public int getBacklog();

	public void setHandler(EndpointHandler handler);
	public EndpointHandler getHandler();
}
