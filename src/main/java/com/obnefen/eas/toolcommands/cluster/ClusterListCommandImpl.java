/*
 * Fetches the cluster names of the set domain through the inherited getClusterNames and keeps a
 * copy, which returnClusterList hands back after execute has run.
 */
package com.obnefen.eas.toolcommands.cluster;

import com.obnefen.eas.api.tools.ClusterListCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

public class ClusterListCommandImpl extends AbstractManagementCommand implements ClusterListCommand
{
	protected String[] clusterList;

	public void execute() throws Exception
	{
		String[] clusterNames = getClusterNames(getDomainName());
		// On a null result only an error is logged. clusterList keeps its previous value, which is
		// null if no earlier run filled it.
		if (clusterNames != null)
		{
			clusterList = new String[clusterNames.length];
			for (int i = 0; i < clusterNames.length; i++)
			{
				clusterList[i] = clusterNames[i];
			}
		}
		else
		{
			commandLog.error("Could not obtain a list of clusters for domain: " + getDomainName());
		}
	}

	public boolean validate()
	{
		if (getDomainName() == null || getDomainName().length() == 0)
		{
			commandLog.error("Domain name not specified");
			return false;
		}
		return true;
	}

	public String[] returnClusterList()
	{
		return clusterList;
	}
}
