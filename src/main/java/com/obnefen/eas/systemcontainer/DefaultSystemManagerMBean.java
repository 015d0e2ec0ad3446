/*
 * Declares the operations a management client calls on the system manager. Each container is
 * addressed by the name it was created with, and every operation except the name query is declared
 * to throw Exception, so callers must handle failures in general.
 */
package com.obnefen.eas.systemcontainer;

/**
 * Management interface of the system manager: creating, removing, starting and stopping the
 * system containers of the server.
 */
public interface DefaultSystemManagerMBean
{
	public void createSystemContainer(String name, String classname, String description, String securityRealm,
			boolean fileMonitoringEnabled, int fileMonitoringInterval, int containerRunLevel,
			String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
		throws Exception;

	/**
	 * Takes the same settings as the overload above but has no class name argument.
	 */
	public void createSystemContainer(String name, String description, String securityRealm,
			boolean fileMonitoringEnabled, int fileMonitoringInterval, int containerRunLevel,
			String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
		throws Exception;

	/**
	 * Gives the names that the other operations accept as their name argument.
	 */
	public String[] getSystemContainerNames();

	public void removeSystemContainer(String name) throws Exception;

	public void startSystemContainer(String name) throws Exception;

	public void stopSystemContainer(String name) throws Exception;

	public void restartSystemContainer(String name) throws Exception;
}
