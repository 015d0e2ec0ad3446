/*
 * A named shared session attribute that carries an attribute class.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSharedSessionAttribute.
 */
public interface SharedSessionAttribute extends ModelElement {
	void setAttributeClass(Class cls);
	Class getAttributeClass();
}
