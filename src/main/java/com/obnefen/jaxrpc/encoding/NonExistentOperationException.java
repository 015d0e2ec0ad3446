/*
 * Checked exception carrying only a message; ServerOperationInfo passes the unknown operation's
 * local name.
 */
package com.obnefen.jaxrpc.encoding;

public class NonExistentOperationException extends Exception {
    public NonExistentOperationException(String s) {
        super(s);
    }
}
