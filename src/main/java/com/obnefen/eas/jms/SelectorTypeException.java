/*
 * Selector error for operands of the wrong type; SelectorComparisonException builds its message
 * from the operator and operands.
 */
package com.obnefen.eas.jms;

public class SelectorTypeException extends SelectorException {
    public SelectorTypeException(String msg) {super(msg);}
}
