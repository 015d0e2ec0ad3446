/*
 * Namespace element that keeps its children in an insertion-ordered list created on first add.
 * Adding a child makes this namespace its owner, which feeds the child's qualified name. The
 * select methods filter children with a Predicate, and visitChildren passes a visitor to each one.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractNamespace extends AbstractModelElement implements Namespace {
	
	protected List elements;
		
	/**
	 * Called before every add; does nothing here, so subclasses can override it to check or reject
	 * elements.
	 */
	protected void checkElement(ModelElement me) {
	}

	protected void ensureElementsContainer() {
		if (elements == null) {
			elements = new ArrayList();
		}
	}
	
	public void addModelElement(ModelElement me) {
		checkElement(me);
		if (elements == null) {
			elements = new ArrayList();
		}
		elements.add(me);
		me.setOwner(this);
	}

	public void removeModelElement(ModelElement oldElement) {
		if (elements != null) {
			elements.remove(oldElement);
		}
	}
	
	/**
	 * Existing children lose their owner and are cleared before the new ones are added in array
	 * order.
	 */
	public void setModelElements(ModelElement[] elements) {
		unsetModelElements();
		for (int n = 0; n < elements.length; n++) {
			addModelElement(elements[n]);
		}
	}
	
	public ModelElement[] getModelElements() {
		if (elements != null) {
			ModelElement[] result = new ModelElement[elements.size()];
			elements.toArray(result);
			return result;
		} else {
			return new ModelElement[0];
		}
	}
	
	/**
	 * Uses List.toArray semantics: a large enough holder is filled and returned, otherwise a new
	 * array is made.
	 */
	public ModelElement[] getModelElements(ModelElement[] resultHolder) {
		if (elements != null) {
			return (ModelElement[]) elements.toArray(resultHolder);
		} else {
			for (int i = 0; i < resultHolder.length; i++) {
				resultHolder[i] = null;
			}
			return resultHolder;
		}
	}
	
	public void unsetModelElements() {
		if (elements != null) {
			int len = elements.size();
			for (int n = 0; n < len; n++) {
				ModelElement me = (ModelElement) elements.get(n);
				me.unsetOwner();
			}
			elements.clear();
		}
	}

	/**
	 * The result array's runtime type is the predicate's base type, so callers can cast it to that
	 * specific array type.
	 */
	public ModelElement[] selectModelElements(Predicate p) {
		if (elements != null) {
			ArrayList al = new ArrayList();
			for (Iterator i = elements.iterator(); i.hasNext(); ) {
				Object o = i.next();
				if (p.eval(o)) {
					al.add(o);
				}
			}
			ModelElement[] result = (ModelElement[]) Array.newInstance(p.baseType(), al.size());
			al.toArray(result);
			return result;
		} else {
			return (ModelElement[]) Array.newInstance(p.baseType(), 0);
		}
	}

	public ModelElement[] selectModelElements(Predicate p, ModelElement[] resultHolder) {
		if (elements != null) {
			ArrayList al = new ArrayList();
			for (Iterator i = elements.iterator(); i.hasNext(); ) {
				Object o = i.next();
				if (p.eval(o)) {
					al.add(o);
				}
			}
			return (ModelElement[]) al.toArray(resultHolder);
		} else {
			for (int i = 0; i < resultHolder.length; i++) {
				resultHolder[i] = null;
			}
			return resultHolder;
		}
	}
	
	/**
	 * Returns the first match in insertion order, or null when nothing matches.
	 */
	public ModelElement selectModelElement(Predicate p) {
		if (elements != null) {
			for (Iterator i = elements.iterator(); i.hasNext(); ) {
				Object o = i.next();
				if (p.eval(o)) {
					return (ModelElement) o;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Iterates over a copied array, so changes to the list during visiting do not affect this
	 * pass.
	 */
	protected void visitChildren(MetaModelVisitor visitor) {
		ModelElement[] modelElements = getModelElements();
		for (int n = 0; n < modelElements.length; n++) {
			modelElements[n].accept(visitor);
		}
	}
	
}
