/*
 * Collects descriptors for the clustered EJB components that have a home interface, and exposes
 * them, with the server name, through the cluster service interface. Components are registered one
 * at a time into a growable list. finishInitialization then copies that list into a fixed array
 * and discards the list, so every registration must come before that call. Before it, and after
 * destroy, callers see an empty array.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.cluster.ClusterEjbContainerService;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.util.Util;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class DefaultClusterEjbContainerService implements ClusterEjbContainerService
{

  private static final Category log = Category.getInstance(DefaultClusterEjbContainerService.class);
  /**
   * Holds registrations only until finishInitialization or destroy sets it to null.
   */
  ArrayList homeObjectDescriptorList = new ArrayList();
  ClusteredHomeObjectDescriptor[] homeObjectDescriptors = new ClusteredHomeObjectDescriptor[0];

  DefaultClusterEjbContainerService() throws RemoteException
  {
  }

  //----------------------------------------------------------------------------
  // Register
  //----------------------------------------------------------------------------

  void registerClusteredEjbComponent(MOPEjbComponent ejbc)
  {
    // Components that are not clustered, or that lack a home interface, are skipped silently and
    // never appear in the descriptor array.
    if (!ejbc.isClustered())
      return;

    Class homeInterfaceClass = ejbc.getHomeInterfaceClass();
    if (homeInterfaceClass == null) // no home interface available..
      return;

    homeObjectDescriptorList.add(new ClusteredHomeObjectDescriptor(ejbc.getName(), ejbc.getHomeJndiName(), ejbc.getEjbHomeObject()));

    if (log.isDebugEnabled())
      log.debug("Did register clustered ejb: " + ejbc.getName());
  }

  void finishInitialization()
  {
    homeObjectDescriptors = new ClusteredHomeObjectDescriptor[homeObjectDescriptorList.size()];
    homeObjectDescriptorList.toArray(homeObjectDescriptors);
    homeObjectDescriptorList = null;
  }

  void destroy()
  {
    if (log.isDebugEnabled())
      log.debug("DefaultClusterEjbContainerService.destroy ");

    homeObjectDescriptors = new ClusteredHomeObjectDescriptor[0]; // empty array
    homeObjectDescriptorList = null;
  }

  //----------------------------------------------------------------------------
  // ClusterEjbContainerService Implementation.
  //----------------------------------------------------------------------------

  public ClusteredHomeObjectDescriptor[] getClusteredHomeObjectDescriptors() throws RemoteException
  {
    // Returns the internal array itself, not a copy, so every caller shares the same instance.
    return homeObjectDescriptors;
  }

  public String getServerName() throws RemoteException
  {
    return Util.getServerName();
  }
}
