/*
 * A model element that owns other elements: they can be added, removed, replaced wholesale or
 * cleared, and selected with a Predicate.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractNamespace.
 */
public interface Namespace extends ModelElement {
	void addModelElement(ModelElement me);
	void removeModelElement(ModelElement oldElement);
	void setModelElements(ModelElement[] elements);
	ModelElement[] getModelElements();
	ModelElement[] getModelElements(ModelElement[] resultHolder);
	void unsetModelElements();
	ModelElement[] selectModelElements(Predicate p);
	ModelElement[] selectModelElements(Predicate p, ModelElement[] resultHolder);
	/**
	 * Returns a single ModelElement for the predicate, where selectModelElements returns an array.
	 */
	ModelElement selectModelElement(Predicate p);
}
