/*
 * Checked exception declared by every HTTPService.addHTTPHandler overload, with an optional
 * message.
 */
package com.obnefen.eas.api.service;

public class DuplicateContextRootException extends Exception {
	
	public DuplicateContextRootException() {
	}

	public DuplicateContextRootException(String message) {
		super(message);
	}
}
