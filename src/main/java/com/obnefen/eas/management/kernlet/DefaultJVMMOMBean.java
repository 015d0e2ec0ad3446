/*
 * Declares the JVM managed object's attributes as a standard MBean. Most values have a capitalised
 * and a lowercase getter, so JMX lists both, for example JavaVendor and javaVendor.
 */
package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;
import java.util.List;

import javax.management.j2ee.statistics.Stats;

/**
 * Management interface of the server's virtual machine (j2eeType=JVM). The lowercase accessors
 * are the JSR-77 attribute names.
 */
public interface DefaultJVMMOMBean extends J2EEManagedObject {

	public String getJavaVendor() throws RemoteException;

	public String getjavaVendor() throws RemoteException;

	public String getJavaVersion() throws RemoteException;

	public String getjavaVersion() throws RemoteException;

	public String getNode() throws RemoteException;

	public String getnode() throws RemoteException;

	public Stats getStats() throws RemoteException;

	public Stats getstats() throws RemoteException;

	/**
	 * As an is-getter of a boolean, this gives the attribute StatisticsProvider, and it has no
	 * lowercase twin.
	 */
	public boolean isStatisticsProvider() throws RemoteException;

	public List getVMThreadDump() throws RemoteException;

	public List getSystemProperties() throws RemoteException;
}
