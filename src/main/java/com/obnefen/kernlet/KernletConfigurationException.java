package com.obnefen.kernlet;

/**
 * Thrown when a kernlet fails to configure.
 */
public class KernletConfigurationException extends KernletException
{
	public KernletConfigurationException(Kernlet kernlet, Throwable cause, String message)
	{
		super(kernlet, cause, message);
	}
}
