/*
 * Removes one cluster by calling the no-argument destroy operation on the Cluster MBean named by
 * the domain and cluster names. validate requires both names to be non-empty, and execute builds
 * the MBean name from them.
 */
package com.obnefen.eas.toolcommands.cluster;

import com.obnefen.eas.api.tools.ClusterRemoveCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ClusterRemoveCommandImpl extends AbstractManagementCommand implements ClusterRemoveCommand
{
	protected String clusterName;

	public void execute() throws Exception
	{
		// For domain "prod" and cluster "c1" the target is "prod:j2eeType=Cluster,name=c1".
		ObjectName clusterMgmtNode = new ObjectName(getDomainName() + ":j2eeType=Cluster,name=" + getClusterName());
		getManagementEJB().invoke(clusterMgmtNode, "destroy", new Object[] {}, new String[] {});
	}

	public boolean validate()
	{
		if (getDomainName() == null || getDomainName().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}

		if (getClusterName() == null || getClusterName().length() == 0)
		{
			commandLog.error("Cluster name not specified");
			return false;
		}

		return true;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}
}
