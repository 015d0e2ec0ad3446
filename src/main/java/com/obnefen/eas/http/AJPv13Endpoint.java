/*
 * Endpoint whose methods are all stubs: getters return null, 0 or false, and the two setters
 * ignore their argument.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.api.tcp.EndpointHandler;

import java.net.InetAddress;

import org.apache.log4j.Category;

public class AJPv13Endpoint implements Endpoint {

	/**
	 * Logs under HTTPKernlet's category rather than this class's.
	 */
	static final Category log = Category.getInstance(HTTPKernlet.class);

	/**
	 * Package-private, so only this package can create instances.
	 */
	AJPv13Endpoint() {}
	
	public InetAddress getLocalAddress() {
		return null;
	}

	public int getPort() {
		return 0;
	}

	public boolean isSecure() {
		return false;
	}

	public boolean isLocal() {
		return false;
	}

	public void setBacklog(int size) {}

	public int getBacklog() {
		return 0;
	}

	public void setHandler(EndpointHandler handler) {}

	public EndpointHandler getHandler() {
		return null;
	}

}
