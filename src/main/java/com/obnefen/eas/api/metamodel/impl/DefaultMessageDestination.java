/*
 * Keeps a message destination's JNDI name and display name as plain bean properties with no
 * checks, and passes itself through accept to the MetaModelVisitor's visit overload for this type.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

/**
 * Default MessageDestination.
 */
public class DefaultMessageDestination extends AbstractModelElement implements MessageDestination {
	protected String jndiName;
	protected String displayName;

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
