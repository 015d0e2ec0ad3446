package com.obnefen.kernlet;

/**
 * Thrown when a kernlet fails to init.
 */
public class KernletInitException extends KernletException
{
	public KernletInitException(Kernlet kernlet, Throwable cause, String message)
	{
		super(kernlet, cause, message);
	}
}
