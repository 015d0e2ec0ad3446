package com.obnefen.eas.api.metamodel;

/**
 * Matches the elements of a type that carry a name.
 */
public class NameTypePredicate extends TypePredicate {
	protected String name;

	public NameTypePredicate(String name, Class type) {
		super(type);
		this.name = name;
	}

	public boolean eval(Object o) {
		if (!super.eval(o)) {
			return false;
		}
		String n = ((ModelElement) o).getName();
		return name == null ? n == null : name.equals(n);
	}
}
