/*
 * Manages TCP endpoints by address and port: get-or-create for plain and SSL endpoints, plain
 * lookup, and removal, which declares NoSuchEndpointException. Handlers are attached per endpoint,
 * where adding declares DuplicateEndpointException and removal needs only the endpoint. The SSL
 * variant takes boxed parameters and declares Exception.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.api.tcp.EndpointHandler;

import java.net.InetAddress;

public interface TCPService {
	
	Endpoint getOrCreateEndpoint(InetAddress address, int port);
	
	Endpoint getOrCreateSSLEndpoint(
		InetAddress address, Integer port,
		String keystorePath, String keystorePassword, String keyPassword,
		String truststorePath, String truststorePassword,
		Boolean clientAuthRequired, Boolean clientAuthWanted, Boolean sessionCreation, Boolean protocolsEnabled) throws Exception;
	
	Endpoint getEndpoint(InetAddress address, int port);
	
	void removeEndpoint(InetAddress address, int port) throws NoSuchEndpointException;
	
	void addEndpointHandler(Endpoint endpoint, EndpointHandler handler) throws DuplicateEndpointException;
	
	void removeEndpointHandler(Endpoint endpoint);
}
