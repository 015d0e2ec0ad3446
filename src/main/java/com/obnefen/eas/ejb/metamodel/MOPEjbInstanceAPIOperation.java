/*
 * Base for instance-level operations flagged as part of the EJB API.
 */
package com.obnefen.eas.ejb.metamodel;

public abstract class MOPEjbInstanceAPIOperation extends MOPEjbBaseInstanceOperation
{
	public boolean isAPIOperation()
	{
		return true;
	}
}
