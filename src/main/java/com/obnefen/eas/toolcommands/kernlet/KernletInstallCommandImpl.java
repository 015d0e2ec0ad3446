/*
 * Installs a kernlet in a running server. It sends the kernlet's name, class name, properties and
 * reinstall flag to the J2EEServer MBean's installKernlet operation through the management EJB,
 * then logs success. validate requires the domain, server, kernlet name and class name before
 * execute runs.
 */
package com.obnefen.eas.toolcommands.kernlet;

import com.obnefen.eas.api.tools.KernletInstallCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * Installs a kernlet in a running server through its J2EEServer MBean, which adds the kernlet to
 * the server's configuration and starts it.
 */
public class KernletInstallCommandImpl extends AbstractManagementCommand
		implements KernletInstallCommand {

	protected String kernletName;

	protected String kernletClassName;

	/**
	 * Starts empty, so a kernlet without properties still sends a Properties object;
	 * setKernletProperties can replace it with null, which is then sent as null.
	 */
	protected Properties kernletProperties = new Properties();

	/**
	 * False unless set; it is sent as a Boolean argument whose signature entry is the primitive
	 * "boolean".
	 */
	protected boolean reinstall;

	public void execute() throws Exception {
		// For domain "d" and server "s" the MBean is d:j2eeType=J2EEServer,name=s.
		getManagementEJB().invoke(
				new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
				"installKernlet",
				new Object[] { getKernletName(), getKernletClassName(), getKernletProperties(),
						new Boolean(getReinstall()) },
				new String[] { String.class.getName(), String.class.getName(),
						Properties.class.getName(), boolean.class.getName() });
		// Logged only when invoke returns; an exception from the call propagates out of execute
		// and skips this line.
		commandLog.info("Kernlet \"" + getKernletName() + "\" installed");
	}

	/**
	 * The else-if chain stops at the first missing value and logs only that one.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		} else if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		} else if (getKernletName() == null || getKernletName().length() == 0) {
			commandLog.error("Kernlet name not specified");
			return false;
		} else if (getKernletClassName() == null || getKernletClassName().length() == 0) {
			commandLog.error("Kernlet class name not specified");
			return false;
		}
		return true;
	}

	public String getKernletName() {
		return kernletName;
	}

	public void setKernletName(String newkernletname) {
		this.kernletName = newkernletname;
	}

	public Properties getKernletProperties() {
		return kernletProperties;
	}

	public void setKernletProperties(Properties newprop) {
		this.kernletProperties = newprop;
	}

	public String getKernletClassName() {
		return kernletClassName;
	}

	public void setKernletClassName(String newkernletclassname) {
		this.kernletClassName = newkernletclassname;
	}

	public boolean getReinstall() {
		return reinstall;
	}

	public void setReinstall(boolean newreinstall) {
		this.reinstall = newreinstall;
	}
}
