/*
 * Carries a server name and a system container name; ApplicationRepository builds one per call to
 * locate root/server/system and to label entries and log lines.
 */
package com.obnefen.eas.domainmanager.applicationrepository;

import com.obnefen.eas.api.applicationrepository.DeploymentTarget;

/**
 * A system container on a named server.
 */
public class DeploymentTargetImpl implements DeploymentTarget {
	private String serverName;
	private String systemContainerName;

	public DeploymentTargetImpl(String serverName, String systemContainerName) {
		this.serverName = serverName;
		this.systemContainerName = systemContainerName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getSystemContainerName() {
		return systemContainerName;
	}
}
