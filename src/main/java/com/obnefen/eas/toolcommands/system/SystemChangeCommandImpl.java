package com.obnefen.eas.toolcommands.system;

import com.obnefen.eas.api.tools.SystemChangeCommand;

import javax.management.ObjectName;

/**
 * Updates an existing system container, reusing the fields and setters of the create command.
 */
public class SystemChangeCommandImpl extends SystemCreateCommandImpl implements
		SystemChangeCommand {

	public void execute() throws Exception {

		ObjectName deviceName = new ObjectName(getDomainName()
				+ ":j2eeType=J2EESystemContainer," + "name=" + getSystemName()
				+ ",J2EEServer=" + getServerName());

		int fmonitor = new Integer(getMonitoringInterval()).intValue();
		// The getter falls back to 10000 ms, so the interval is skipped when never set and for an
		// explicit value of zero or less.
		if (monitoringInterval != null && fmonitor > 0) {
			getManagementEJB().invoke(
					deviceName,
					"setFileMonitoringInterval",
					new Object[] { new Integer(fmonitor) },
					new String[] { int.class.getName() });
		}

		if (autoRestartSet) {
			getManagementEJB().invoke(deviceName,
					"setFileMonitoringEnabled",
					new Object[] { new Boolean(isAutoRestart()) },
					new String[] { boolean.class.getName() });
		}

		if (getDescription() != null) {
			getManagementEJB().invoke(
					deviceName,
					"setDescription",
					new Object[] { getDescription() },
					new String[] { String.class.getName() });
		}
		if (getSecurityRealm() != null) {
			getManagementEJB().invoke(
					deviceName,
					"setSecurityRealm",
					new Object[] { getSecurityRealm() },
					new String[] { String.class.getName() });
		}
		if (getVolumeInflateStrategy() != null) {
			getManagementEJB().invoke(
					deviceName,
					"setVolumeInflateStrategy",
					new Object[] { getVolumeInflateStrategy() },
					new String[] { String.class.getName() });
		}
		// Isolation level, run level, kernel flag and auto-restart are sent only when set, so
		// values never set leave the container's own in place.
		if (getClassLoaderIsolationLevel() != -1) {
			getManagementEJB().invoke(
					deviceName,
					"setClassLoaderIsolationLevel",
					new Object[] { new Integer(getClassLoaderIsolationLevel()) },
					new String[] { int.class.getName() });
		}
		if (getContainerRunLevel() != -1) {
			getManagementEJB().invoke(
					deviceName,
					"setContainerRunLevel",
					new Object[] { new Integer(getContainerRunLevel()) },
					new String[] { int.class.getName() });
		}
		if (kernelContainerSet) {
			getManagementEJB()
					.invoke(
							deviceName,
							"setKernelContainer",
							new Object[] { new Boolean(isKernelContainer()) },
							new String[] { boolean.class.getName() });
		}
	}

	/**
	 * Whether the flags were set; -1 marks the isolation level as not set, as it does the run
	 * level.
	 */
	protected boolean autoRestartSet, kernelContainerSet;

	public SystemChangeCommandImpl() {
		classLoaderIsolationLevel = -1;
	}

	public void setAutoRestart(boolean autoRestart) {
		super.setAutoRestart(autoRestart);
		autoRestartSet = true;
	}

	public void setKernelContainer(boolean kernelContainer) {
		super.setKernelContainer(kernelContainer);
		kernelContainerSet = true;
	}

	/**
	 * Only the system name is checked here. Domain and server names are not, unlike the create
	 * command.
	 */
	public boolean validate() {
		if (getSystemName() == null || getSystemName().length() == 0) {
			commandLog.error("Name not specified");
			return false;
		}
		return true;
	}

}
