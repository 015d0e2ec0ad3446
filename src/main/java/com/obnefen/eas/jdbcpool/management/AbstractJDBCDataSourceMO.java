/*
 * Exposes a JDBC data source as a managed object that keeps its name, JNDI name and description in
 * step with a preferences store. The constructor and setters write values through to the
 * preferences, when present, and send an attribute-changed notification. configure swaps in a new
 * preferences node and re-reads the fields from it. getJdbcDriver finds the matching JDBCDriver
 * object on the same server. Subclasses supply loading, reloading and removal.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.NamingException;

/**
 * Common Tasks for all JDBCDataSourceMO's
 *
 */
public abstract class AbstractJDBCDataSourceMO extends AbstractJ2EEManagedObject implements AbstractJDBCDataSourceMOMBean
{
	// Instance Attributes
	protected ObnefenPreferences preferences;
	
	/**
	 * Transient, so it is left out if this object is serialized.
	 */
	protected transient JdbcPoolKernlet jdbcPoolKernlet;

	String name;
	
	String description;

	String jndiName;
	
	String jdbcDriverName;
	
	public AbstractJDBCDataSourceMO(MBeanServer mserver, ObjectName objectName, String description, String jndiName, ObnefenPreferences preferences, JdbcPoolKernlet jdbcPoolKernlet) throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mserver, objectName);
		
		this.preferences = preferences;
		
		this.jdbcPoolKernlet = jdbcPoolKernlet;
		
		// Runs after preferences is assigned, so constructor values are also written to the store;
		// null arguments are skipped and leave the field unset.
		if (description != null) setDescription(description);
		
		if (jndiName != null) setJndiName(jndiName);
		
	}
	
	public void configure(ObnefenPreferences preferences) throws BackendStoreException
	{
		this.preferences = preferences;
		// Reads from the node just assigned, so configure must set preferences before calling
		// this.
		doConfigure();
	}
	
	protected void doConfigure() throws BackendStoreException
	{
		if (preferences != null)
		{
			// A key absent from the store yields null and overwrites any value already held.
			name = preferences.get("name", null);
			jndiName = preferences.get("jndiName", null);
			description = preferences.get("description", null);
		}
	}
	
	protected abstract void loadAndRegister(MBeanServer mserver) throws Exception;

	public String getJndiName()
	{
		return jndiName;
	}
	
	public synchronized void setJndiName(String jndiName)
	{
		this.jndiName = jndiName;
		// Without preferences the change lives only in memory, but the notification is still sent.
		if (preferences != null) preferences.put("jndiName", jndiName);
		sendAttributeChangedNotification("jndiName");
	}
	
	public synchronized void setDescription(String description)
	{
		this.description = description;
		if (preferences != null) preferences.put("description", description);
		sendAttributeChangedNotification("description");
	}

	public synchronized String getDescription()
	{
		return description;
	}

	public synchronized String getName()
	{
		return name;
	}

	public abstract void reload() throws RemoteException, NamingException;

	public abstract void remove() throws RemoteException, BackendStoreException, NamingException, JMException;
	
	

    
	public String getJdbcDriver() throws JMException, RemoteException
	{
		// With driver name d, the pattern is "name=d,j2eeType=JDBCDriver,J2EEServer=" plus this
		// object's J2EEServer key and ",*", so other key properties may vary.
		String[] jdbcDrivers = collectObjectNames("name=" + jdbcDriverName + ",j2eeType=JDBCDriver,J2EEServer=" + objectName.getKeyProperty("J2EEServer") + ",*");

		// A result is returned only for exactly one match; zero or several matches give null.
		if (jdbcDrivers.length == 1)
		{
			return jdbcDrivers[0];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Delegates to getJdbcDriver, so both names give the same result.
	 */
	public String getjdbcDriver() throws JMException, RemoteException { return getJdbcDriver(); }
	
}
