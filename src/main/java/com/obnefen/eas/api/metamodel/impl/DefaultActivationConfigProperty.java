/*
 * Holds one activation-config property's value in its own field; the name is not declared here,
 * and accept hands the object to the visitor's visit overload for this type.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ActivationConfigProperty;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

/**
 * Default ActivationConfigProperty: a name/value pair.
 */
public class DefaultActivationConfigProperty extends AbstractModelElement implements ActivationConfigProperty {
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
