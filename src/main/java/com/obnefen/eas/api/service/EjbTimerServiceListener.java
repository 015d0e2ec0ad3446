/*
 * Timer service callback: names its container, apps and class loader, handles expiry, and may veto
 * access with IllegalStateException.
 */
package com.obnefen.eas.api.service;

import com.obnefen.eas.api.comm.ObjectID;

import javax.ejb.Timer;

public interface EjbTimerServiceListener {
	
	public String getEjbContainerId();
	
	public String[] getDeployedAppNames();
	
	public ClassLoader getArchiveClassLoader();
	
	boolean timerExpired(Timer timer, ObjectID oid);
	
	void checkTimerAccess(Timer timer) throws IllegalStateException;
}
