package com.obnefen.eas.api.metamodel;

/**
 * Matches the model elements that carry a name.
 */
public class NamePredicate extends NameTypePredicate {
	public NamePredicate(String name) {
		super(name, ModelElement.class);
	}
}
