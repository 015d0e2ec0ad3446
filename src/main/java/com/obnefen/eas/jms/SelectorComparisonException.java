/*
 * Thrown when an operator gets operands it cannot combine; NullValue.and with a non-boolean
 * operand yields "operator AND applied to NULL and " followed by that operand's text.
 */
package com.obnefen.eas.jms;

class SelectorComparisonException extends SelectorTypeException {
    public SelectorComparisonException(String op, Value left, Value right) {
        super("operator "+op+" applied to "+left+" and "+right);
    }
}
