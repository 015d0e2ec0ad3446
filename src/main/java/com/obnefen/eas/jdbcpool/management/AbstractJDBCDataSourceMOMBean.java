/*
 * Declares the management view shared by plain and pooled data sources. In the implementations
 * shown, reload and remove first undo the JNDI binding through the pool kernlet.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.naming.NamingException;

/**
 * Management attributes and operations shared by plain and pooled JDBC data sources.
 */
public interface AbstractJDBCDataSourceMOMBean extends J2EEManagedObject
{
	public String getName();

	public String getJndiName();

	public void setJndiName(String jndiName);

	public String getDescription();

	public void setDescription(String description);

	public String getJdbcDriver() throws JMException, RemoteException;

	public String getjdbcDriver() throws JMException, RemoteException;

	/**
	 * The plain data source unbinds and rebuilds its data source here, while the pooled one only
	 * flushes its pool.
	 */
	public void reload() throws RemoteException, NamingException;

	/**
	 * Implementations unbind from JNDI, delete their preference node when they have one, and
	 * unregister the MBean.
	 */
	public void remove() throws RemoteException, BackendStoreException, NamingException, JMException;
}
