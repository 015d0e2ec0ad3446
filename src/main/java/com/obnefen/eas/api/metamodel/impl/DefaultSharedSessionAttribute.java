package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SharedSessionAttribute;

/**
 * Default implementation of the <code>SharedSessionAttribute</code> interface.
 *
 * @see SharedSessionAttribute
 */
public class DefaultSharedSessionAttribute
		extends AbstractModelElement
		implements SharedSessionAttribute
{

	/**
	 * The class of the shared session attribute.
	 */
	Class attributeClass;

	/**
	 * Only this element is visited. visitChildren is not called.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}	

	/**
	 * Sets the class of the shared session attribute.
	 */
	public void setAttributeClass(Class cls)
	{
		// The class is stored as given. Null is accepted and returned unchanged by
		// getAttributeClass.
		this.attributeClass = cls;
	}

	/**
	 * Returns the class of the shared session attribute.
	 */
	public Class getAttributeClass()
	{
		return this.attributeClass;
	}
}
