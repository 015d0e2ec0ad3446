package com.obnefen.eas.api.metamodel;

/**
 * Matches the elements that are instances of a type.
 */
public class TypePredicate implements Predicate {
	protected Class type;

	public TypePredicate(Class type) {
		this.type = type;
	}

	public boolean eval(Object o) {
		return type.isInstance(o);
	}

	public Class baseType() {
		return type;
	}
}
