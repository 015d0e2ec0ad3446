/*
 * Encoding-specific JAX-RPC exception. Because JAXRPCException is a RuntimeException, callers need
 * not declare it.
 */
package com.obnefen.jaxrpc.encoding;

import javax.xml.rpc.JAXRPCException;

public class JAXRPCEncodingException extends JAXRPCException {

	public JAXRPCEncodingException() {
		super();
	}

	public JAXRPCEncodingException(String message) {
		super(message);
	}

	public JAXRPCEncodingException(String message, Throwable cause) {
		super(message, cause);
	}

	public JAXRPCEncodingException(Throwable cause) {
		super(cause);
	}
}
