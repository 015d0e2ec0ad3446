package com.obnefen.eas.util.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Gives the file based preferences (the server's and the command line tools').
 */
public class FileSystemBasedObnefenPreferencesFactory implements PreferencesFactory
{
	public Preferences systemRoot()
	{
		return FileSystemBasedObnefenPreferences.getSystemRoot();
	}

	public Preferences userRoot()
	{
		return systemRoot();
	}
}
