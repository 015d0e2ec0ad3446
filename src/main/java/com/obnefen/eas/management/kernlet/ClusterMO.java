/*
 * Exposes one cluster's settings, reading them from its preferences node on each call, and removes
 * that node and unregisters the object on destroy.
 */
package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of a cluster, backed by its node under the domain's "clusters" preferences
 * (systemContainerName, description, replicationLevel).
 */
public class ClusterMO extends AbstractJ2EEManagedObject implements ClusterMOMBean
{
	protected ObnefenPreferences clusterPrefs;

	public ClusterMO(MBeanServer mbeanServer, ObjectName objectName, ObnefenPreferences clusterPrefs)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		this.clusterPrefs = clusterPrefs;
	}

	public String getSystemContainerName()
	{
		return clusterPrefs.get("systemContainerName", null);
	}

	public String getDescription()
	{
		return clusterPrefs.get("description", "");
	}

	public Integer getReplicationLevel()
	{
		// An unset replicationLevel reads as 1.
		return new Integer(clusterPrefs.getInt("replicationLevel", 1));
	}

	public void destroy() throws JMException, RemoteException
	{
		try
		{
			// The parent is taken before the node is removed and flushed afterwards, so the
			// removal is written to the store.
			ObnefenPreferences clusters = (ObnefenPreferences) clusterPrefs.parent();
			clusterPrefs.removeNode();
			clusters.flush();
		}
		catch (Exception e)
		{
			// Any failure is wrapped and thrown before unregister runs, so the object stays
			// registered when its node could not be removed.
			throw new MBeanException(e, "Unable to remove cluster " + objectName);
		}
		unregister();
	}
}
