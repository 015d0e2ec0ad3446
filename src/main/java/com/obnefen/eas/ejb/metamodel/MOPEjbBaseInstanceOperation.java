package com.obnefen.eas.ejb.metamodel;

/**
 * Base of the operations invoked on a bean instance, and of the container callbacks.
 */
public abstract class MOPEjbBaseInstanceOperation extends MOPEjbBaseOperation implements MOPEjbInstanceOperation
{
	public boolean isInstanceOperation()
	{
		return true;
	}
}
