package com.obnefen.kernlet;

/**
 * Common base of the exceptions a kernlet's lifecycle methods throw; it names the failing kernlet.
 */
public class KernletException extends Exception
{
	protected transient Kernlet kernlet;

	public KernletException(Kernlet kernlet, Throwable cause, String message)
	{
		super(message, cause);
		this.kernlet = kernlet;
	}
}
