/*
 * Checked exception declared by TCPService.addEndpointHandler, with an optional message.
 */
package com.obnefen.eas.api.service;

public class DuplicateEndpointException extends Exception {
	
	public DuplicateEndpointException() {
	}

	public DuplicateEndpointException(String message) {
		super(message);
	}
}
