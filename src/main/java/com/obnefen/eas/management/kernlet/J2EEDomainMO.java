/*
 * Represents the domain and creates, registers and tracks its clusters. The constructor registers
 * a ClusterMO for each child of the domain's clusters node. createCluster writes a new child node,
 * flushes it and registers it the same way. unregister takes the clusters down before the domain
 * itself. The clusters node is looked up from the domain part of this object's name on each use.
 */
package com.obnefen.eas.management.kernlet;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.util.DomainUtil;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Managed object of the domain.
 */
public class J2EEDomainMO extends AbstractJ2EEManagedObject implements J2EEDomainMOMBean
{
	/**
	 * The registered cluster objects by object name.
	 */
	protected Map clusterMOs = new HashMap();

	public J2EEDomainMO(MBeanServer mbeanServer, ObjectName objectName)
		throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mbeanServer, objectName);
		// the clusters of the domain's configuration
		try
		{
			// Any failure while reading the names or registering a cluster is thrown as an
			// MBeanRegistrationException.
			String[] clusterNames = clustersPreferences().childrenNames();
			for (int i = 0; i < clusterNames.length; i++)
			{
				registerCluster(clusterNames[i]);
			}
		}
		catch (Exception e)
		{
			throw new MBeanRegistrationException(e, "Unable to register the clusters of " + objectName);
		}
	}

	protected ObnefenPreferences clustersPreferences()
	{
		return DomainUtil.getClustersPreferences(objectName.getDomain());
	}

	protected void registerCluster(String clusterName) throws JMException, RemoteException
	{
		// For domain eas and cluster c1, the object name is eas:j2eeType=Cluster,name=c1 and the
		// node is the child c1 of the clusters node.
		ClusterMO cluster = new ClusterMO(mbeanServer,
				new ObjectName(objectName.getDomain() + ":j2eeType=Cluster,name=" + clusterName), clustersPreferences().node(clusterName));
		clusterMOs.put(cluster.getObjectName(), cluster);
	}

	public String[] getServers() throws JMException, RemoteException
	{
		return collectObjectNames("j2eeType=J2EEServer,*");
	}

	public String[] getClusters() throws JMException, RemoteException
	{
		return collectObjectNames("j2eeType=Cluster,*");
	}

	/**
	 * Adds the cluster to the domain's configuration and registers its managed object.
	 */
	public void createCluster(String clusterName, String description, String systemName, Integer replicationLevel)
		throws JMException, RemoteException
	{
		try
		{
			// The InstanceAlreadyExistsException thrown here is a JMException, so the first catch
			// rethrows it as it is instead of wrapping it.
			if (clustersPreferences().nodeExists(clusterName))
			{
				throw new InstanceAlreadyExistsException("Cluster " + clusterName + " already exists");
			}
			ObnefenPreferences cluster = clustersPreferences().node(clusterName);
			cluster.put("systemContainerName", systemName);
			cluster.put("description", description);
			// A null replicationLevel fails here and, like a store failure, is wrapped in an
			// MBeanException.
			cluster.putInt("replicationLevel", replicationLevel.intValue());
			// Registration follows only when the flush succeeded, so no object is registered for a
			// node that failed to store.
			cluster.flush();
		}
		catch (JMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MBeanException(e, "Unable to create cluster " + clusterName);
		}
		registerCluster(clusterName);
	}

	/**
	 * The clusters' managed objects go with the domain's.
	 */
	public void unregister() throws RemoteException, MBeanRegistrationException, InstanceNotFoundException
	{
		String[] clusters = null;
		try
		{
			clusters = getClusters();
			for (int i = 0; i < clusters.length; i++)
			{
				((ClusterMO) clusterMOs.get(clusters[i])).unregister();
			}
		}
		catch (JMException e)
		{
			throw new MBeanRegistrationException(e, "Unable to unregister the clusters of " + objectName);
		}
		// The domain's own object is unregistered only after the loop over its clusters has
		// finished.
		super.unregister();
	}
}
