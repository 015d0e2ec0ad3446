/*
 * Contract for home-side operations, adding a query for whether the operation belongs to the home
 * API.
 */
package com.obnefen.eas.ejb.metamodel;

public interface MOPEjbHomeOperation extends MOPEjbOperation
{
	public boolean isHomeAPIOperation();
}
