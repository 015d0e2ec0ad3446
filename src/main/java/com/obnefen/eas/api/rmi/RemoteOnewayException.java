/*
 * Unchecked exception with only a no-argument constructor, so callers need not declare it.
 */
package com.obnefen.eas.api.rmi;

public class RemoteOnewayException extends RuntimeException {
	
	public RemoteOnewayException() {
		super("");
	}
}
