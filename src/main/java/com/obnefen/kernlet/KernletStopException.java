package com.obnefen.kernlet;

/**
 * Thrown when a kernlet fails to stop.
 */
public class KernletStopException extends KernletException
{
	public KernletStopException(Kernlet kernlet, Throwable cause, String message)
	{
		super(kernlet, cause, message);
	}
}
