/*
 * Checked exception whose only constructor takes a message string.
 */
package com.obnefen.eas.api.service;

public class UnableToSyncWithAppRepositoryException extends Exception {
	
	public UnableToSyncWithAppRepositoryException(String message) {
		super(message);
	}
}
