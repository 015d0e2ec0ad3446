/*
 * Checked base exception for selector errors, with SelectorTypeException beneath it.
 */
package com.obnefen.eas.jms;

public class SelectorException extends Exception implements java.io.Serializable {
    public SelectorException(String msg) {super(msg);}
}
