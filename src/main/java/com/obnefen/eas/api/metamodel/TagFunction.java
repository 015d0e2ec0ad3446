package com.obnefen.eas.api.metamodel;

import java.lang.reflect.Method;

/**
 * An EL function of a tag library: its name is the function name, its method the static method it calls.
 */
public interface TagFunction extends ModelElement {
	void setMethod(Method method);
	Method getMethod();
}
