/*
 * Base for handlers that run one method against a target object, its CMPState and arguments;
 * subclasses supply invoke, and construction fails on a null method.
 */
package com.obnefen.eas.ejb.cmp;

import com.obnefen.util.stub.MethodRef;

import org.apache.log4j.Category;

public abstract class MethodHandler 
{
    private static final Category log
        = Category.getInstance(MethodHandler.class.getName());

    MethodRef method;

    MethodHandler(MethodRef method) {
        this.method = method;
        if (method == null)
            throw new IllegalArgumentException("Null method");
    }

    public MethodRef getMethod() {
        return method;
    }

    public abstract Object invoke(Object o, CMPState state, Object[] parameters) 
        throws Exception;
}
