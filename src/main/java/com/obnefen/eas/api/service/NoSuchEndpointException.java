/*
 * Checked exception declared by TCPService.removeEndpoint, with an optional message.
 */
package com.obnefen.eas.api.service;

public class NoSuchEndpointException extends Exception {
	
	public NoSuchEndpointException() {
	}

	public NoSuchEndpointException(String message) {
		super(message);
	}
}
