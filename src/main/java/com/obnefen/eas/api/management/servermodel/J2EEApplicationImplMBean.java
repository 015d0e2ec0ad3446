package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a deployed J2EE application (j2eeType=J2EEApplication).
 */
public interface J2EEApplicationImplMBean extends J2EEManagedObject {

	/**
	 * Object names of the application's modules.
	 */
	public String[] getModules() throws JMException, RemoteException;
}
