/*
 * Manages one connection pool that draws on the data source bound at dataSourceJndiName and is
 * bound itself at jndiName. Settings come either from the constructor, which writes them to the
 * node, or from doConfigure, which reads them back after the superclass has configured itself.
 * loadAndRegister passes them to the kernlet, which creates the pool; usage counts and statistics
 * are later looked up in the kernlet by the JNDI name. reload only flushes the pool, while remove
 * flushes, unbinds, deletes the node and unregisters.
 */
package com.obnefen.eas.jdbcpool.management;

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
import javax.management.j2ee.statistics.Stats;
import javax.naming.NamingException;

/**
 * A connection pool over a data source bound at dataSourceJndiName, itself bound at jndiName.
 * Kept in the preference node "poolEntries/&lt;name&gt;".
 */
public class JDBCPooledDataSourceMO extends AbstractJDBCDataSourceMO implements JDBCPooledDataSourceMOMBean
{
	String dataSourceJndiName;

	/**
	 * Passed to the kernlet as given; no range is checked here, and the same holds for the test
	 * interval.
	 */
	int maxConnections;

	int connectionTestInterval;

	String connectionTestStatement;

	public JDBCPooledDataSourceMO(MBeanServer mserver, ObjectName objectName, String description, String dataSourceJndiName, String jndiName, int maxConnections, int connectionTestInterval, String connectionTestStatement, ObnefenPreferences preferences, JdbcPoolKernlet jdbcPoolKernlet) throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mserver, objectName, description, jndiName, preferences, jdbcPoolKernlet);

		this.name = objectName.getKeyProperty("name");
		this.dataSourceJndiName = dataSourceJndiName;
		this.maxConnections = maxConnections;
		this.connectionTestInterval = connectionTestInterval;
		this.connectionTestStatement = connectionTestStatement;

		if (preferences != null)
		{
			preferences.put("name", name);
			// Null strings are not written, so doConfigure reads a missing key back as null.
			if (dataSourceJndiName != null) preferences.put("dataSourceJndiName", dataSourceJndiName);
			preferences.putInt("maxConnections", maxConnections);
			preferences.putInt("connectionTestInterval", connectionTestInterval);
			if (connectionTestStatement != null) preferences.put("connectionTestStatement", connectionTestStatement);
		}
	}

	protected void doConfigure() throws BackendStoreException
	{
		super.doConfigure();

		if (preferences != null)
		{
			if (name == null) name = objectName.getKeyProperty("name");
			dataSourceJndiName = preferences.get("dataSourceJndiName", null);
			// Missing int keys fall back to the current field values, whereas missing string keys
			// become null.
			maxConnections = preferences.getInt("maxConnections", maxConnections);
			connectionTestInterval = preferences.getInt("connectionTestInterval", connectionTestInterval);
			connectionTestStatement = preferences.get("connectionTestStatement", null);
		}
	}

	/**
	 * Creates the pool in the kernlet, which binds it under the JNDI name.
	 */
	protected void loadAndRegister(MBeanServer mserver) throws Exception
	{
		jdbcPoolKernlet.createDataSource(jndiName, dataSourceJndiName, maxConnections,
				connectionTestInterval, connectionTestStatement);
	}

	public String getDataSourceJndiName()
	{
		return dataSourceJndiName;
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	public int getConnectionTestInterval()
	{
		return connectionTestInterval;
	}

	public String getConnectionTestStatement()
	{
		return connectionTestStatement;
	}

	public int getUsedPooledConnections()
	{
		// A static kernlet lookup by JNDI name, not a call through this object's kernlet instance.
		return JdbcPoolKernlet.getUsedPooledConnections(jndiName);
	}

	public int getFreePooledConnections()
	{
		return JdbcPoolKernlet.getFreePooledConnections(jndiName);
	}

	public boolean isStatisticsProvider()
	{
		return true;
	}

	public Stats getStats()
	{
		// Each call builds a new snapshot and fills it from the kernlet through update.
		JDBCPoolStats stats = new JDBCPoolStats(jdbcPoolKernlet, jndiName);
		stats.update();
		return stats;
	}

	public void reload() throws RemoteException, NamingException
	{
		// Only the pool's contents are flushed; the binding and the stored settings stay as they
		// are.
		jdbcPoolKernlet.flushDataSource(jndiName);
	}

	public void remove() throws RemoteException, BackendStoreException, NamingException, JMException
	{
		// Flushes before unbinding. Unlike the plain data source, this has no CMP mapping entry to
		// drop from the kernlet.
		jdbcPoolKernlet.flushDataSource(jndiName);
		jdbcPoolKernlet.unbindDataSource(jndiName);
		if (preferences != null) preferences.removeNode();
		unregister();
	}
}
