package com.obnefen.kernlet;

/**
 * Thrown when a kernlet fails to start.
 */
public class KernletStartException extends KernletException
{
	public KernletStartException(Kernlet kernlet, Throwable cause, String message)
	{
		super(kernlet, cause, message);
	}
}
