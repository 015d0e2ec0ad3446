package com.obnefen.eas.util.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Preferences kept in a directory tree: each node is a directory (named as the node) below the
 * system root directory, and its keys are in the node directory's prefs.xml
 * (<code>java.util.Properties</code> XML). Every change is written at once, so flush has nothing
 * left to do and sync re-reads the keys from disk.
 */
public class FileSystemBasedObnefenPreferences extends ObnefenPreferences
{
	static final String ENTRIES_FILE = "prefs.xml";

	private static File systemRootDir;

	private static FileSystemBasedObnefenPreferences systemRoot;

	private final File dir;

	private Properties entries;

	/**
	 * Sets the directory of the system root node, e.g. &lt;domain&gt;/preferences/systemPrefs.
	 */
	public static synchronized void setSystemRootDir(File dir)
	{
		if (!dir.equals(systemRootDir))
		{
			systemRootDir = dir;
			systemRoot = null;
		}
	}

	/**
	 * The root node of the directory set with setSystemRootDir; without one, that of
	 * ${obnefen.domain.dir}/preferences/systemPrefs.
	 */
	static synchronized ObnefenPreferences getSystemRoot()
	{
		if (systemRoot == null)
		{
			if (systemRootDir == null)
			{
				String domainDir = System.getProperty("obnefen.domain.dir");
				if (domainDir == null)
				{
					throw new IllegalStateException("No preferences directory: neither setSystemRootDir nor obnefen.domain.dir was set");
				}
				systemRootDir = new File(new File(domainDir, "preferences"), "systemPrefs");
			}
			systemRoot = new FileSystemBasedObnefenPreferences(null, "", systemRootDir);
		}
		return systemRoot;
	}

	FileSystemBasedObnefenPreferences(FileSystemBasedObnefenPreferences parent, String name, File dir)
	{
		super(parent, name);
		this.dir = dir;
		// A node exists on disk from the moment it is created.
		dir.mkdirs();
	}

	protected String getSpi(String key)
	{
		try
		{
			return getEntries().getProperty(key);
		}
		catch (BackendStoreException e)
		{
			// get() must not fail; an unreadable node reads as empty (as in java.util.prefs).
			return null;
		}
	}

	protected void putSpi(String key, String value)
	{
		try
		{
			getEntries().setProperty(key, value);
			store();
		}
		catch (BackendStoreException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	protected void removeSpi(String key)
	{
		try
		{
			if (getEntries().remove(key) != null)
			{
				store();
			}
		}
		catch (BackendStoreException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	protected String[] keysSpi() throws BackendStoreException
	{
		return getEntries().keySet().toArray(new String[0]);
	}

	protected String[] childrenNamesSpi()
	{
		List names = new ArrayList();
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					names.add(files[i].getName());
				}
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	protected java.util.prefs.AbstractPreferences childSpi(String name)
	{
		return new FileSystemBasedObnefenPreferences(this, name, new File(dir, name));
	}

	protected void removeNodeSpi() throws BackendStoreException
	{
		// The sub-nodes are removed first, so only this node's own file is left.
		new File(dir, ENTRIES_FILE).delete();
		if (!dir.delete() && dir.exists())
		{
			throw new BackendStoreException("Cannot remove " + dir);
		}
	}

	protected void syncSpi() throws BackendStoreException
	{
		entries = null;
	}

	protected void flushSpi()
	{
	}

	private Properties getEntries() throws BackendStoreException
	{
		if (entries == null)
		{
			Properties props = new Properties();
			File file = new File(dir, ENTRIES_FILE);
			if (file.exists())
			{
				try
				{
					InputStream in = new FileInputStream(file);
					try
					{
						props.loadFromXML(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					throw new BackendStoreException(e);
				}
			}
			entries = props;
		}
		return entries;
	}

	private void store() throws BackendStoreException
	{
		try
		{
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, ENTRIES_FILE));
			try
			{
				entries.storeToXML(out, null, "UTF-8");
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new BackendStoreException(e);
		}
	}
}
