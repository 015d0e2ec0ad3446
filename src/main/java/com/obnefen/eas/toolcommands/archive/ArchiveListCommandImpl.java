/*
 * Fetches the names of archives deployed to one server and system from the file-based application
 * repository, which is reached through the management bean in the configured domain. validate
 * checks that the domain, server and system names are non-empty, and execute stores the result.
 * returnArchiveList reads the result back and stays null until execute has stored it.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;
import com.obnefen.eas.api.tools.ArchiveListCommand;
import com.obnefen.eas.domainmanager.applicationrepository.DeploymentTargetImpl;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ArchiveListCommandImpl extends AbstractManagementCommand implements ArchiveListCommand {

	protected String[] archiveList;
	protected String systemName;

	public ArchiveListCommandImpl() {
	}

	public void execute() throws Exception {

		String[] anames = getArchiveNames();

		if (anames != null) archiveList = anames;

		else {

			commandLog.error("Could not obtain a list of archives");
		}
	}

	private String[] getArchiveNames() throws Exception {

		String[] anames = null;

		// The repository is addressed by a fixed JMX object name within the command's domain.
		ObjectName rep = new ObjectName(getDomainName() + ":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");
		DeploymentTarget target = new DeploymentTargetImpl(getServerName(), getSystemName());

		anames = (String[]) getManagementEJB()
							 .invoke(rep,
									 "getArchiveNames",
									 new Object[] { target },
									 new String[] { DeploymentTarget.class.getName() });

		// A null reply becomes an empty array, so an empty repository yields a zero-length list
		// rather than an error.
		if (anames == null) anames = new String[0];

		return anames;
	}

	public boolean validate() {

		if (getDomainName() == null || getDomainName().length() == 0) {

			commandLog.error("Domain name not specified");
			return false;
		}

		if (getServerName() == null || getServerName().length() == 0) {

			commandLog.error("Server name not specified");
			return false;
		}

		if (getSystemName() == null || getSystemName().length() == 0) {

			commandLog.error("System name not specified");
			return false;
		}

		return true;
	}

	public String[] returnArchiveList() {

		return archiveList;
	}

	public void setSystemName(String systemName) {

		this.systemName = systemName;
	}

	public String getSystemName() {
		return systemName;
	}
}
