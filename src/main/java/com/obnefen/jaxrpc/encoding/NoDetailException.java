package com.obnefen.jaxrpc.encoding;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;

/**
 * Thrown when no detail information
 * is available for a soap fault.
 */
public class NoDetailException extends Exception {
    /**
     * The bean class expected on the Detail element. The exception has no message, so callers read
     * this instead.
     */
    private JavaBeanClass exceptionClass;
    /**
     * Constructor for a new NoDetailException
     * @param exceptionClass the type that should have been on the Detail element.
     */
    public NoDetailException(JavaBeanClass exceptionClass) {
        super();
        this.exceptionClass = exceptionClass;
    }
    
    /**
     * Reports the expected element-type that should have been present on the Detail node.
     * @return exceptionClass
     */
    public JavaBeanClass getExceptionClass() {
        return exceptionClass;
    }

}
