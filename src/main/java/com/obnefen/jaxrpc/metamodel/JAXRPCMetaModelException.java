package com.obnefen.jaxrpc.metamodel;

import javax.xml.rpc.JAXRPCException;

/**
 * Generic exception that signals an error in the JAXRPC metamodel classes.
 */
public class JAXRPCMetaModelException extends JAXRPCException {

	/**
	 * JAXRPCException is a RuntimeException, so callers need not declare this.
	 */
	public JAXRPCMetaModelException(){
		super();
	}

	public JAXRPCMetaModelException(String message){
		super(message);
	}

	public JAXRPCMetaModelException(String message, Throwable cause){
		super(message, cause);
	}

	public JAXRPCMetaModelException(Throwable cause){
		super(cause);
	}

}
