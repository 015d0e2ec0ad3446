/*
 * Keeps a parameter's value in its own field, the name not being declared here; accept picks the
 * visitor's visit overload for this type.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.Parameter;

/**
 * Default Parameter: a name/value pair.
 */
public class DefaultParameter extends AbstractModelElement implements Parameter {
	protected String value;

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
