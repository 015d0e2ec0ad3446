package com.obnefen.eas.api.management.model;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The JSR-77 J2EEManagedObject: the base of every managed object of the server. Managed objects
 * are exported as remote objects as well as registered as MBeans.
 */
public interface J2EEManagedObject extends Remote {

	public String getObjectName() throws RemoteException;

	public boolean isStateManageable() throws RemoteException;

	public boolean isStatisticsProvider() throws RemoteException;

	public boolean isEventProvider() throws RemoteException;
}
