/*
 * Holds one CMP type mapping as a description plus a string-to-string table, and mirrors it in a
 * preference node. The constructor copies the given table and, when a node is passed, writes the
 * description and every entry at once. configure later replaces both from a node, discarding the
 * earlier table. The name is not stored in a field; it is read from the object name's "name" key
 * on each call.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * A CMP type mapping: Java types and EJBQL functions to the SQL of one database. Kept in the
 * preference node "description" plus the child node "map".
 */
public class CMPTypeMappingMO extends AbstractJ2EEManagedObject implements CMPTypeMappingMOMBean
{
	protected ObnefenPreferences preferences;

	String description;

	/**
	 * Starts empty, so the table is never null even when the constructor gets a null map.
	 */
	Properties typesMap = new Properties();

	public CMPTypeMappingMO(MBeanServer mserver, ObjectName objectName, String description, Properties typesMap, ObnefenPreferences preferences) throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException
	{
		super(mserver, objectName);

		this.preferences = preferences;
		this.description = description;
		// Entries are copied, so later changes to the caller's Properties do not reach this
		// mapping.
		if (typesMap != null) this.typesMap.putAll(typesMap);

		// A mapping created with its node is stored at once.
		if (preferences != null)
		{
			// A null description is not written, so any value already in the node stays.
			if (description != null) preferences.put("description", description);
			ObnefenPreferences map = preferences.node("map");
			for (Iterator it = this.typesMap.keySet().iterator(); it.hasNext();)
			{
				String key = (String) it.next();
				map.put(key, this.typesMap.getProperty(key));
			}
		}
	}

	public void configure(ObnefenPreferences preferences) throws BackendStoreException
	{
		this.preferences = preferences;

		description = preferences.get("description", null);

		// A fresh table, so a table returned earlier by getTypesMap keeps the old entries after
		// reconfiguring.
		typesMap = new Properties();
		ObnefenPreferences map = preferences.node("map");
		String[] keys = map.keys();
		for (int i = 0; i < keys.length; ++i)
		{
			typesMap.setProperty(keys[i], map.get(keys[i], ""));
		}
	}

	public String getName()
	{
		return objectName.getKeyProperty("name");
	}

	public String getDescription()
	{
		return description;
	}

	public Properties getTypesMap()
	{
		// Returns the live table, not a copy: callers' changes alter this mapping but are never
		// written to preferences.
		return typesMap;
	}
}
