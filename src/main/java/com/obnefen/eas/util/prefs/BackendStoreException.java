package com.obnefen.eas.util.prefs;

import java.util.prefs.BackingStoreException;

/**
 * Thrown when the store behind the preferences cannot be read or written.
 */
public class BackendStoreException extends BackingStoreException
{
	public BackendStoreException(String message)
	{
		super(message);
	}

	public BackendStoreException(Throwable cause)
	{
		super(cause);
	}
}
