/*
 * A shared render parameter in the metamodel; accept hands only this element to the visitor and
 * does not call visitChildren.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SharedRenderParameter;

/**
 * Default implementation of the <code>SharedRenderParameter</code> interface.
 *
 * @see SharedRenderParameter
 */
public class DefaultSharedRenderParameter
		extends AbstractModelElement
		implements SharedRenderParameter
{
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
