/*
 * Unchecked exception for JSP compile errors, with or without a message.
 */
package com.obnefen.eas.jspc;

public class JSPCompileException extends RuntimeException {
    public JSPCompileException() {
    }

    public JSPCompileException(String message) {
        super(message);
    }
}
