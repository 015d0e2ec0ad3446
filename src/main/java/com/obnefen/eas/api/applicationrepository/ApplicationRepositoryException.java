/*
 * Unchecked exception that carries a message and no cause.
 */
package com.obnefen.eas.api.applicationrepository;

public class ApplicationRepositoryException extends RuntimeException {
	public ApplicationRepositoryException(String msg) {
		super(msg);
	}
}
