/*
 * Base for instance-level container callback operations, flagged as API callbacks.
 */
package com.obnefen.eas.ejb.metamodel;

public abstract class MOPEjbInstanceAPICallbackOperation extends MOPEjbBaseInstanceOperation
{
	public boolean isAPICallbackOperation()
	{
		return true;
	}
}
