package com.obnefen.kernlet;

import java.util.EventObject;

/**
 * An event that a kernlet hands to itself and then to its sub-kernlets (handleKernletEvent).
 */
public class KernletEvent extends EventObject
{
	public KernletEvent(Object source)
	{
		super(source);
	}
}
