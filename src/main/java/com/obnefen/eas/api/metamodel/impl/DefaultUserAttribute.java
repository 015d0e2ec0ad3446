package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.UserAttribute;

/**
 * Default implementation of the <code>UserAttribute</code> interface.
 *
 * @see UserAttribute
 */
public class DefaultUserAttribute
		extends AbstractModelElement
		implements UserAttribute
{
	/**
	 * Only this element is visited. visitChildren is not called.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
