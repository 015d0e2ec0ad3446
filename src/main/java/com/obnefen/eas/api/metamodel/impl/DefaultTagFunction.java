/*
 * Wraps the reflected Java method behind a tag library function and lets a MetaModelVisitor visit
 * it.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.TagFunction;

import java.lang.reflect.Method;

/**
 * Default TagFunction.
 */
public class DefaultTagFunction extends AbstractModelElement implements TagFunction {
	protected Method method;

	/**
	 * The method is stored as given, and null is accepted.
	 */
	public void setMethod(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
	}
}
