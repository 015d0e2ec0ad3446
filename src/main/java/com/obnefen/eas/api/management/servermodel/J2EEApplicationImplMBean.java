package com.obnefen.eas.api.management.servermodel;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of a deployed J2EE application (j2eeType=J2EEApplication).
 */
public interface J2EEApplicationImplMBean {

	/**
	 * Object names of the application's modules.
	 */
	public String[] getModules() throws JMException, RemoteException;
}
