package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.util.Properties;

/**
 * Management interface of the server (j2eeType=J2EEServer): its state and shutdown, its system
 * containers and its kernlets.
 */
public interface J2EEServerMOMBean extends J2EEManagedObject
{
	/**
	 * The name of the kernel's state, e.g. "STATE_STARTED".
	 */
	public String getState();

	public boolean ping();

	/**
	 * Stops the server; the call returns before the server is down.
	 */
	public void shutdown();

	/**
	 * Object names of the server's system containers.
	 */
	public String[] getSystemContainers() throws Exception;

	public void createSystemContainer(String name) throws Exception;

	public void createSystemContainer(String name, String description, String securityRealm,
			boolean fileMonitoringEnabled, int fileMonitoringInterval, int containerRunLevel,
			String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
		throws Exception;

	public void removeSystemContainer(String name) throws Exception;

	/**
	 * Starts every system container that is not running.
	 */
	public void startAllSystemContainers() throws Exception;

	/**
	 * Sends a planned fail-over event, naming the servers the state may be replicated to, through
	 * the kernlets of the server.
	 */
	public void performPlannedFailOver(String[] allowedReplicationServers);

	/**
	 * Names of the kernlets configured for the server.
	 */
	public String[] getKernlets() throws Exception;

	/**
	 * Adds a kernlet to the server's configuration and starts it. A kernlet of that name that is
	 * already installed is uninstalled first if reinstall is set, else this fails.
	 */
	public void installKernlet(String name, String className, Properties properties, boolean reinstall)
		throws Exception;

	/**
	 * Stops the kernlet and removes it from the server's configuration.
	 */
	public void uninstallKernlet(String name) throws Exception;
}
