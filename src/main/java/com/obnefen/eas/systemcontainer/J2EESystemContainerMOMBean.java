/*
 * Declares what a management client sees of one system container: each setting has a getter and a
 * setter, and there are operations to restart or remove the container, add a library to its class
 * path and read its environment entries and naming address. The members of
 * J2EESystemContainerImplMBean are inherited on top of these.
 */
package com.obnefen.eas.systemcontainer;

import com.obnefen.eas.api.management.servermodel.J2EESystemContainerImplMBean;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Management interface of a DefaultSystemContainer: its lifecycle and its settings, which are
 * stored in the container's preferences.
 */
public interface J2EESystemContainerMOMBean extends J2EESystemContainerImplMBean
{
	/**
	 * Both restart and remove declare Exception besides RemoteException, so a caller must catch
	 * Exception in general.
	 */
	public void restart() throws RemoteException, Exception;

	public void remove() throws RemoteException, Exception;

	public Map getEnvEntries();

	/**
	 * The shared flag is passed through as given; what it selects is decided by the
	 * implementation.
	 */
	public void addLibraryToClassPath(String fileName, boolean shared) throws Exception;

	public String getNamingHostAndPort();

	public void setDescription(String description);

	public String getDescription();

	public void setSecurityRealm(String securityRealm);

	public String getSecurityRealm();

	public void setVolumeInflateStrategy(String volumeInflateStrategy);

	public String getVolumeInflateStrategy();

	public void setFileMonitoringEnabled(boolean fileMonitoringEnabled);

	public boolean isFileMonitoringEnabled();

	public void setFileMonitoringInterval(int fileMonitoringInterval);

	public int getFileMonitoringInterval();

	/**
	 * The setter's parameter is named runLevel, but it sets the value that getContainerRunLevel
	 * returns.
	 */
	public void setContainerRunLevel(int runLevel);

	public int getContainerRunLevel();

	public void setKernelContainer(boolean kernelContainer);

	public boolean isKernelContainer();

	public void setClassLoaderIsolationLevel(int classLoaderIsolationLevel);

	public int getClassLoaderIsolationLevel();
}
