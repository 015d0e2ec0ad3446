/*
 * Manages one JDBC data source: loader and data source properties plus an optional CMP type
 * mapping name, persisted in preferences and turned into a live, JNDI-bound data source by
 * loadAndRegister. The constructor copies the property tables and writes them to the node, and
 * doConfigure reads them back after the superclass has configured itself. loadAndRegister
 * instantiates the configured loader, builds the data source, publishes the mapping's TypesMap to
 * the kernlet under the JNDI name, and binds the data source. reload and remove both unbind
 * through the kernlet before doing anything else.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.jdbcpool.GenericDataSourceLoader;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * A JDBC data source (an XADataSource made by the loader named in the loader properties) bound
 * in JNDI. Kept in the preference node "dataSources/&lt;name&gt;": jndiName, description,
 * cmpTypeMapping and the child nodes dataSourceLoader and dataSourceProperties.
 */
public class JDBCDataSourceMO extends AbstractJDBCDataSourceMO implements JDBCDataSourceMOMBean
{
	private static final Category log = Category.getInstance(JDBCDataSourceMO.class);

	Properties dataSourceLoaderProperties = new Properties();

	Properties dataSourceProperties = new Properties();

	String cmpTypeMapping;

	public JDBCDataSourceMO(MBeanServer mserver, ObjectName objectName, String description, String jndiName, Properties dataSourceLoaderProperties, Properties dataSourceProperties, String cmpTypeMapping, ObnefenPreferences preferences, JdbcPoolKernlet jdbcPoolKernlet) throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mserver, objectName, description, jndiName, preferences, jdbcPoolKernlet);

		// The same "name" key is also written into the node below.
		this.name = objectName.getKeyProperty("name");
		if (dataSourceLoaderProperties != null) this.dataSourceLoaderProperties.putAll(dataSourceLoaderProperties);
		if (dataSourceProperties != null) this.dataSourceProperties.putAll(dataSourceProperties);
		this.cmpTypeMapping = cmpTypeMapping;

		if (preferences != null)
		{
			preferences.put("name", name);
			if (cmpTypeMapping != null) preferences.put("cmpTypeMapping", cmpTypeMapping);
			store(preferences.node("dataSourceLoader"), this.dataSourceLoaderProperties);
			store(preferences.node("dataSourceProperties"), this.dataSourceProperties);
		}
	}

	protected void doConfigure() throws BackendStoreException
	{
		super.doConfigure();

		if (preferences != null)
		{
			// Keeps a name already set and only falls back to the object name's key.
			if (name == null) name = objectName.getKeyProperty("name");
			cmpTypeMapping = preferences.get("cmpTypeMapping", null);
			// load returns new tables, so Properties handed out earlier by the getters keep their
			// old contents.
			dataSourceLoaderProperties = load(preferences.node("dataSourceLoader"));
			dataSourceProperties = load(preferences.node("dataSourceProperties"));
		}
	}

	/**
	 * Makes the XADataSource with the configured loader, hands the CMP type mapping to the
	 * kernlet and binds the data source under its JNDI name.
	 */
	protected void loadAndRegister(MBeanServer mserver) throws Exception
	{
		// Without obnefen.loaderClassname the generic loader is used. Any class named there must
		// be assignable to GenericDataSourceLoader, or the cast below throws ClassCastException.
		String loaderClassname = dataSourceLoaderProperties.getProperty("obnefen.loaderClassname",
				GenericDataSourceLoader.class.getName());

		// Loaded and initialized through this class's class loader. newInstance needs an
		// accessible no-argument constructor.
		GenericDataSourceLoader loader = (GenericDataSourceLoader) Class.forName(loaderClassname,
				true, getClass().getClassLoader()).newInstance();

		Object dataSource = loader.createDataSource(dataSourceLoaderProperties, dataSourceProperties);

		// The mapping is optional: without a name or an MBean server, the data source is still
		// bound, just with no type mapping.
		if (cmpTypeMapping != null && mserver != null)
		{
			try
			{
				// The mapping's object name is built from its name, "JDBC" and this object's
				// J2EEServer key, so it must be registered under that same server key.
				ObjectName mappingName = new ObjectName(Util.createCMPTypeMappingName(cmpTypeMapping,
						"JDBC", objectName.getKeyProperty("J2EEServer"), null));
				jdbcPoolKernlet.getCMPTypeMappings().put(jndiName,
						mserver.getAttribute(mappingName, "TypesMap"));
			}
			catch (JMException ex)
			{
				// A missing mapping or an unreadable TypesMap only logs a warning; binding still
				// goes ahead.
				log.warn("No CMP type mapping " + cmpTypeMapping + " for " + jndiName, ex);
			}
		}

		jdbcPoolKernlet.bindDataSource(jndiName, dataSource);
	}

	public Properties getDataSourceLoaderProperties()
	{
		return dataSourceLoaderProperties;
	}

	public Properties getDataSourceProperties()
	{
		return dataSourceProperties;
	}

	public String getCmpTypeMapping()
	{
		return cmpTypeMapping;
	}

	public void reload() throws RemoteException, NamingException
	{
		// Unbinds first so the rebuilt data source can take the same name. If the rebuild fails,
		// the name is left unbound.
		jdbcPoolKernlet.unbindDataSource(jndiName);
		try
		{
			loadAndRegister(getMBeanServer());
		}
		catch (NamingException ex)
		{
			// A NamingException passes through unchanged; any other failure, such as an unknown
			// loader class, is wrapped with the original kept as root cause.
			throw ex;
		}
		catch (Exception ex)
		{
			NamingException nex = new NamingException("Failed to reload " + jndiName);
			nex.setRootCause(ex);
			throw nex;
		}
	}

	public void remove() throws RemoteException, BackendStoreException, NamingException, JMException
	{
		// Order: unbind, drop the kernlet's mapping entry for this JNDI name, delete the node,
		// then unregister.
		jdbcPoolKernlet.unbindDataSource(jndiName);
		jdbcPoolKernlet.getCMPTypeMappings().remove(jndiName);
		if (preferences != null) preferences.removeNode();
		unregister();
	}

	/**
	 * Copies every key of the node into a new table; an empty node gives an empty table.
	 */
	static Properties load(ObnefenPreferences node) throws BackendStoreException
	{
		Properties result = new Properties();
		String[] keys = node.keys();
		for (int i = 0; i < keys.length; ++i)
		{
			result.setProperty(keys[i], node.get(keys[i], ""));
		}
		return result;
	}

	/**
	 * Only writes; keys already in the node but absent from props are left as they are.
	 */
	static void store(ObnefenPreferences node, Properties props)
	{
		for (Iterator it = props.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			node.put(key, props.getProperty(key));
		}
	}
}
