package com.obnefen.eas.ejb.metamodel;

/**
 * Base of the operations invoked through a component's home.
 */
public abstract class MOPEjbBaseHomeOperation extends MOPEjbBaseOperation implements MOPEjbHomeOperation
{
	public boolean isHomeOperation()
	{
		return true;
	}

	public boolean isInstanceOperation()
	{
		return false;
	}

	public boolean isHomeAPIOperation()
	{
		return isAPIOperation();
	}
}
