/*
 * Singleton for SQL NULL in message selectors, using three-valued logic: NULL AND FALSE is FALSE,
 * NULL OR TRUE is TRUE, and any other pairing with TRUE, FALSE or NULL stays NULL.
 */
package com.obnefen.eas.jms;

final class NullValue extends Value {
    static public final NullValue VALUE = new NullValue();
    
    private NullValue() {
        super(NULL);
    }
    
    public String toString() {
	return "NULL";
    }
    
    boolean isEqual(Value other) throws SelectorException {
	throw new SelectorException("internal error");
    }

    Value and(Value other) throws SelectorException {
	// Operands are compared by identity, so only the shared constants are recognised and any other
	// value throws.
	if (other==BooleanValue.FALSE) return other;
	if (other == VALUE || other==BooleanValue.TRUE) return this;
	throw new SelectorComparisonException("AND", this, other);
    }

    Value or(Value other) throws SelectorException {
	if (other==BooleanValue.TRUE) return other;
	if (other == VALUE || other==BooleanValue.FALSE) return this;
	throw new SelectorComparisonException("OR", this, other);
    }
}
