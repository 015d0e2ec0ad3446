package com.obnefen.eas.util.prefs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * A node in the server's configuration tree. It has the <code>java.util.prefs</code> API (and its
 * XML export format), but its nodes come from the factory ObnefenPreferencesManager uses, and the
 * store's failures are reported as BackendStoreException.
 */
public abstract class ObnefenPreferences extends AbstractPreferences
{
	protected ObnefenPreferences(ObnefenPreferences parent, String name)
	{
		super(parent, name);
	}

	public ObnefenPreferences node(String path)
	{
		return (ObnefenPreferences) super.node(path);
	}

	/**
	 * Every tree here is a system tree; this also keeps the JDK's own preferences untouched.
	 */
	public boolean isUserNode()
	{
		return false;
	}

	public String[] keys() throws BackendStoreException
	{
		try
		{
			return super.keys();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public String[] childrenNames() throws BackendStoreException
	{
		try
		{
			return super.childrenNames();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public boolean nodeExists(String path) throws BackendStoreException
	{
		try
		{
			return super.nodeExists(path);
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public void removeNode() throws BackendStoreException
	{
		try
		{
			super.removeNode();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public void clear() throws BackendStoreException
	{
		try
		{
			super.clear();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public void flush() throws BackendStoreException
	{
		try
		{
			super.flush();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public void sync() throws BackendStoreException
	{
		try
		{
			super.sync();
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	public void exportSubtree(OutputStream os) throws IOException, BackendStoreException
	{
		try
		{
			super.exportSubtree(os);
		}
		catch (BackingStoreException e)
		{
			throw wrap(e);
		}
	}

	static BackendStoreException wrap(BackingStoreException e)
	{
		if (e instanceof BackendStoreException)
		{
			return (BackendStoreException) e;
		}
		return new BackendStoreException(e);
	}
}
