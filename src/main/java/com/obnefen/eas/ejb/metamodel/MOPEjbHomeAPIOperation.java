/*
 * Marks home-side operations as API operations rather than business ones.
 */
package com.obnefen.eas.ejb.metamodel;

public abstract class MOPEjbHomeAPIOperation extends MOPEjbBaseHomeOperation
{
	public boolean isAPIOperation()
	{
		return true;
	}
}
