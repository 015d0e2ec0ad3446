package com.obnefen.eas.util.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Gives one in-memory preferences tree per JVM (used by the client container).
 */
public class MemoryBasedObnefenPreferencesFactory implements PreferencesFactory
{
	private static final ObnefenPreferences systemRoot = new MemoryBasedObnefenPreferences(null, "");

	public Preferences systemRoot()
	{
		return systemRoot;
	}

	public Preferences userRoot()
	{
		return systemRoot;
	}
}
