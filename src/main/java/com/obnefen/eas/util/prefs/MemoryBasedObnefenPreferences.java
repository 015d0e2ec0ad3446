package com.obnefen.eas.util.prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;

/**
 * Preferences held in memory only, for the client container, which imports its configuration
 * from a file at start.
 */
public class MemoryBasedObnefenPreferences extends ObnefenPreferences
{
	private final Map entries = new HashMap();

	MemoryBasedObnefenPreferences(MemoryBasedObnefenPreferences parent, String name)
	{
		super(parent, name);
	}

	protected String getSpi(String key)
	{
		return (String) entries.get(key);
	}

	protected void putSpi(String key, String value)
	{
		entries.put(key, value);
	}

	protected void removeSpi(String key)
	{
		entries.remove(key);
	}

	protected String[] keysSpi()
	{
		return (String[]) entries.keySet().toArray(new String[0]);
	}

	/**
	 * All children live in the node cache, so there are none besides those.
	 */
	protected String[] childrenNamesSpi()
	{
		return new String[0];
	}

	protected AbstractPreferences childSpi(String name)
	{
		return new MemoryBasedObnefenPreferences(this, name);
	}

	protected void removeNodeSpi()
	{
	}

	protected void syncSpi()
	{
	}

	protected void flushSpi()
	{
	}
}
