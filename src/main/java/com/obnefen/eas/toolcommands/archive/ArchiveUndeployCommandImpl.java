/*
 * Removes one application version from a system through the file-based application repository and,
 * unless restart is turned off, restarts that system afterward. validate requires the system and
 * application names. The version falls back to "default" when unset, and the domain and server
 * come from the base command.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.tools.ArchiveUndeployCommand;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.toolcommands.system.SystemRestartCommandImpl;

import javax.management.ObjectName;

public class ArchiveUndeployCommandImpl extends AbstractManagementCommand implements ArchiveUndeployCommand {

	protected String systemName;
	protected String appName;
	protected String appVersion;
	/**
	 * Defaults to true, so callers must clear it explicitly to undeploy without a restart.
	 */
	protected boolean restart = true;

	public ArchiveUndeployCommandImpl() {

		super();
	}

	public void execute() throws Exception {

		ObjectName rep = new ObjectName(getDomainName() + ":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");
		DeploymentTarget dt = new DeploymentTargetImpl(getServerName(), getSystemName());

		// The signature array names each parameter type in order, which the management bean's
		// invoke uses to pick the matching operation.
		getManagementEJB().invoke(rep,
								  "undeploy",
								  new Object[] { dt, getAppName(), getAppVersion() },
								  new String[] { DeploymentTarget.class.getName(), String.class.getName(), String.class.getName() });

		if (restart) {

			// The restart command reuses this command's domain, server, system, management bean
			// and log, so it acts on the same target and reports to the same place.
			SystemRestartCommandImpl c = new SystemRestartCommandImpl();

			c.setDomainName(getDomainName());
			c.setServerName(getServerName());
			c.setSystemName(getSystemName());
			c.setManagementEJB(getManagementEJB());
			c.setManagementCommandLog(getManagementCommandLog());

			// If the restart command's own validation fails, the restart is skipped, while the
			// undeploy has already been done.
			if (c.validate()) c.execute();
		}
	}

	public boolean validate() {
		
		if (getSystemName() == null || getSystemName().length() == 0) {
			commandLog.error("System not specified");
			return false;
		}

		if (getAppName() == null || getAppName().length() == 0) {
			commandLog.error("Application name not specified");
			return false;
		}

		return true;
	}



	public String getAppName() {

		return appName;
	}

	public String getAppVersion() {

		if (appVersion != null)
			return appVersion;

		return "default";
	}

	public String getSystemName() {

		return systemName;
	}

	public void setAppName(String appName) {

		this.appName = appName;
	}

	public void setAppVersion(String appVersion) {

		this.appVersion = appVersion;
	}

	public void setSystemName(String systemName) {

		this.systemName = systemName;
	}

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}
}
