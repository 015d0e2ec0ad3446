package com.obnefen.eas.util;

/**
 * Thrown by ClientSecurityManager in place of a refused System.exit(); it carries the exit status
 * the client asked for.
 */
public class VMExitSecurityException extends SecurityException
{
	private final int exitStatus;

	public VMExitSecurityException(String message, int exitStatus)
	{
		super(message);
		this.exitStatus = exitStatus;
	}

	public int getExitStatus()
	{
		return exitStatus;
	}
}
