/*
 * Creates a cluster in a domain with one management call on the domain's J2EEDomain MBean. The
 * setters supply the system name, cluster name, replication level and optional description.
 * validate requires non-empty domain, system and cluster names and a non-null replication level.
 * execute then builds the MBean name and passes the four values in a fixed order.
 */
package com.obnefen.eas.toolcommands.cluster;

import com.obnefen.eas.api.tools.ClusterCreateCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ClusterCreateCommandImpl extends AbstractManagementCommand implements ClusterCreateCommand
{
	protected String systemName;
	protected Integer replicationLevel;
	protected String clusterName;
	protected String description;

	public void execute() throws Exception
	{
		// A null description becomes an empty string, so invoke never gets null as its second
		// argument. The field itself changes, so getDescription returns "" afterwards.
		if (description == null)
		{
			description = "";
		}
		// The domain name fills both the ObjectName domain and the name key: domain "prod" gives
		// "prod:j2eeType=J2EEDomain,name=prod".
		ObjectName domainNode = new ObjectName(getDomainName() + ":j2eeType=J2EEDomain,name=" + getDomainName());

		// The signature array must match the argument array position by position: cluster name,
		// description, system name, replication level.
		getManagementEJB().invoke(domainNode, 
				        "createCluster",
				        new Object[] { getClusterName(), getDescription(), getSystemName(), getReplicationLevel() },
				        new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Integer" });
	}

	public boolean validate()
	{
		if (getDomainName() == null || getDomainName().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}

		if (getSystemName() == null || getSystemName().length() == 0)
		{
			commandLog.error("System name not specified");
			return false;
		}

		if (getClusterName() == null || getClusterName().length() == 0)
		{
			commandLog.error("Cluster name not specified");
			return false;
		}

		if (getReplicationLevel() == null)
		{
			commandLog.error("Replication-level not specified");
			return false;
		}

		return true;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public Integer getReplicationLevel()
	{
		return replicationLevel;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public void setReplicationLevel(Integer replicationLevel)
	{
		this.replicationLevel = replicationLevel;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
