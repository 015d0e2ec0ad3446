package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a deployed web module (j2eeType=WebModule).
 */
public interface WebModuleImplMBean extends J2EEManagedObject {

	/**
	 * Object names of the module's servlets.
	 */
	public String[] getServlets() throws JMException, RemoteException;
}
