package com.obnefen.eas.api.metamodel;

/**
 * Selects model elements in a Namespace or PolyReference. baseType gives the component type of
 * the array a selection returns.
 */
public interface Predicate {
	boolean eval(Object o);
	Class baseType();
}
