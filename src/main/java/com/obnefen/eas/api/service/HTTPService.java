/*
 * Registers HTTPHandlers under context roots, either on an Endpoint, a host and port, or a named
 * endpoint token; each add method declares DuplicateContextRootException. Handlers can be removed
 * by root and location or by handler instance, and named endpoints can be listed, resolved to
 * Endpoints, and queried for a handler.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.tcp.Endpoint;

import java.net.InetAddress;

public interface HTTPService {
	
	void addHTTPHandler(String contextRoot, Endpoint endpoint, HTTPHandler handler) throws DuplicateContextRootException;
	
	void addHTTPHandler(String contextRoot, InetAddress host, int port, HTTPHandler handler) throws DuplicateContextRootException;

	void addHTTPHandler(String contextRoot, String token, HTTPHandler handler) throws DuplicateContextRootException;
	
	void removeHTTPHandler(String contextRoot, Endpoint endpoint);
	
	void removeHTTPHandler(String contextRoot, InetAddress host, int port);
	
	void removeHTTPHandler(String contextRoot, String host);
	
	void removeHTTPHandler(HTTPHandler handler);

	String[] getNamedEndpoints();
	
	Endpoint[] getEndpoints(String namedEndpoint);
	
	HTTPHandler getHTTPHandler(String contextRoot, String namedEndpoint);
}
