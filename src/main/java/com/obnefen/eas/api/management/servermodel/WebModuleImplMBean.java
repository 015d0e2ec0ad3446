package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a deployed web module (j2eeType=WebModule).
 */
public interface WebModuleImplMBean {

	/**
	 * Object names of the module's servlets.
	 */
	public String[] getServlets() throws JMException, RemoteException;
}
