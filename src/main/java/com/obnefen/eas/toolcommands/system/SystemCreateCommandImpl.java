/*
 * Creates a system container on a server by calling createSystemContainer on the J2EEServer
 * resource with the values gathered through the setters. If a description was set, it then sets
 * that description on the new J2EESystemContainer. The monitoring interval is held as text in
 * seconds and turned into milliseconds only when execute reads it. A container that already exists
 * is logged and left as it is, and its description is not touched.
 */
package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemCreateCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.ObjectName;

public class SystemCreateCommandImpl extends AbstractManagementCommand
		implements SystemCreateCommand {

	protected String systemName;

	protected String securityRealm;

	protected String volumeInflateStrategy;

	/**
	 * Defaults to 0 by the language, and execute sends it without any check.
	 */
	protected int classLoaderIsolationLevel;

	protected boolean autoRestart;

	/**
	 * Seconds as entered, which may be null or non-numeric; see getMonitoringInterval.
	 */
	protected String monitoringInterval;

	protected String description;

	/**
	 * -1 when not set, and the create call passes it unchanged.
	 */
	protected int containerRunLevel = -1;
	
	protected boolean kernelContainer;

	public void execute() throws Exception {

		try {
			// The Object array and the signature array must keep the same length and order.
			// Primitives are boxed here and named by their primitive type in the signature, for
			// example new Integer(getMonitoringInterval()) against int.
			getManagementEJB().invoke(
					new ObjectName(getDomainName()
							+ ":j2eeType=J2EEServer,name=" + getServerName()),
					"createSystemContainer",
					new Object[] { getSystemName(), "", getSecurityRealm(),
							new Boolean(isAutoRestart()),
							new Integer(getMonitoringInterval()),
							new Integer(getContainerRunLevel()),
							getVolumeInflateStrategy(), new Integer(getClassLoaderIsolationLevel()),
							new Boolean(isKernelContainer())},
					new String[] { "java.lang.String", "java.lang.String",
							"java.lang.String", boolean.class.getName(),
							int.class.getName(), int.class.getName(),
							"java.lang.String", int.class.getName(),
							boolean.class.getName()});
		} catch (MBeanException ex) {
			// Only a wrapped InstanceAlreadyExistsException is tolerated: it is logged at info
			// level and execute returns before the description step. Any other MBeanException is
			// rethrown.
			if (ex.getCause() != null
					&& ex.getCause() instanceof InstanceAlreadyExistsException) {
				commandLog.info(ex.getCause().getMessage());
			} else {
				throw ex;
			}
			return;
		}

		if (getDescription() != null) {
			getManagementEJB().invoke(
					new ObjectName(getDomainName()
							+ ":j2eeType=J2EESystemContainer,name="
							+ getSystemName() + ",J2EEServer=" + getServerName()),
					"setDescription",
					new Object[] { getDescription() },
					new String[] { "java.lang.String" });
		}

	}

	/**
	 * Checks domain, server and system name in that order and logs only the first one that is
	 * missing.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		} else if (getSystemName() == null || getSystemName().length() == 0) {
			commandLog.error("System name not specified");
			return false;
		}
		return true;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	public boolean isAutoRestart() {
		return autoRestart;
	}

	public void setKernelContainer(boolean kernelContainer) {
		this.kernelContainer = kernelContainer;
	}
	
	public boolean isKernelContainer() {
		return kernelContainer;
	}
	
	/**
	 * Returns milliseconds: null, empty or non-numeric text gives 10000, and otherwise the parsed
	 * seconds are multiplied by 1000, so "30" gives 30000 and "0" gives 0.
	 */
	public int getMonitoringInterval() {
		if (monitoringInterval == null || monitoringInterval.length() == 0)
			return 10000;
		try {
			int ret = Integer.parseInt(monitoringInterval);
			return ret * 1000; // convert to ms
		} catch (NumberFormatException ex) {
			return 10000;
		}
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public void setSecurityRealm(String securityRealm) {
		this.securityRealm = securityRealm;
	}

	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}

	public void setMonitoringInterval(String monitoringInterval) {
		this.monitoringInterval = monitoringInterval;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getContainerRunLevel() {
		return containerRunLevel;
	}

	public void setContainerRunLevel(int containerRunLevel) {
		this.containerRunLevel = containerRunLevel;
	}

	public String getVolumeInflateStrategy() {
		return volumeInflateStrategy;
	}

	public void setVolumeInflateStrategy(String volumeInflateStrategy) {
		this.volumeInflateStrategy = volumeInflateStrategy;
	}

	public int getClassLoaderIsolationLevel() {
		return classLoaderIsolationLevel;
	}

	public void setClassLoaderIsolationLevel(int classLoaderIsolationLevel) {
		this.classLoaderIsolationLevel = classLoaderIsolationLevel;
	}

}
