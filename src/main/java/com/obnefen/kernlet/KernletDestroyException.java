package com.obnefen.kernlet;

/**
 * Thrown when a kernlet fails to destroy.
 */
public class KernletDestroyException extends KernletException
{
	public KernletDestroyException(Kernlet kernlet, Throwable cause, String message)
	{
		super(kernlet, cause, message);
	}
}
