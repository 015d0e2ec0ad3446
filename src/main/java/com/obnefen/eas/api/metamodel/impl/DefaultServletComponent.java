/*
 * A servlet component in the metamodel; accept reports this element to the visitor first, then
 * passes the visitor to its children through visitChildren.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ServletComponent;

/**
 * Default implementation of the <code>ServletComponent</code> interface.
 *
 * @see ServletComponent
 */
public class DefaultServletComponent
		extends AbstractWebComponent
		implements ServletComponent
{
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		
		visitChildren(visitor);
	}
}
