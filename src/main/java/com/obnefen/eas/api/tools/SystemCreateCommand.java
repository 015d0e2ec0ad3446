package com.obnefen.eas.api.tools;

/**
 * Command line command for creating a system. A running server is required.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemCreate</td>
 * <td>-systemName</td>
 * <td>Name of system to create.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemCreateCommand extends ManagementCommand
{

	/**
	 * Returns the name of the system to be created.
	 */
	public String getSystemName ();
	
	/**
	 * Sets the name of the system to be created.
	 */
	public void setSystemName(String name);
	
	/**
	 * Returns the volume inflate strategy of the system to be created.
	 */
	public String getVolumeInflateStrategy();

	/**
	 * Sets the volume inflate strategy of the system to be created.
	 */
	public void setVolumeInflateStrategy(String strategy);
	
	/**
	 * Returns the description of the system to be created.
	 */
	public String getDescription();

	/**
	 * Sets the description of the system to be created.
	 */
	public void setDescription(String newDescription);

	/**
	 * Returns the security realm of the system to be created.
	 */
	public String getSecurityRealm();

	/**
	 * Sets the security realm of the system to be created.
	 */
	public void setSecurityRealm(String realm);

	/**
	 * Returns the auto-restart value of the system to be created.
	 */
	public boolean isAutoRestart();

	/**
	 * Sets the auto-restart value of the system to be created.
	 */
	public void setAutoRestart(boolean autoRestart);

	/**
	 * Returns the monitoring interval of the system to be created.
	 */
	public int getMonitoringInterval();

	/**
	 * Sets the monitoring interval of the system to be created.
	 */
	public void setMonitoringInterval(String monitoringInterval);

	/**
	 * Returns the container run level of the system to be created.
	 */
	public int getContainerRunLevel();

	/**
	 * Sets the container run level of the system to be created.
	 */
	public void setContainerRunLevel(int runLevel);

	/**
	 * Returns true if system is kernel container.
	 */
	public boolean isKernelContainer();

	/**
	 * Sets if system should be kernel container. 
	 */
	public void setKernelContainer(boolean isKernel);

	/**
	 * Returns the class loader isolation level of the system to be created.
	 */
	public int getClassLoaderIsolationLevel();
	
	/**
	 * Sets the class loader isolation level of the system to be created.
	 */
	public void setClassLoaderIsolationLevel(int isolationLevel);
}
