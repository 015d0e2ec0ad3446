/*
 * Boolean selector value whose only instances are TRUE and FALSE, so results are compared by
 * identity. and and or apply three-valued logic with NullValue.VALUE as unknown. toSql maps TRUE
 * to a subquery selecting every id from jms_messages and FALSE to one selecting none.
 */
package com.obnefen.eas.jms;

class BooleanValue extends Value {

	final boolean value;

	/**
	 * The private constructor keeps TRUE and FALSE the only instances, which the identity checks
	 * such as this == TRUE depend on.
	 */
	private BooleanValue(boolean value) {
		super(BOOLEAN);
		this.value = value;
	}

	public String toString() {
		return value ? "true" : "false";
	}

	public static final BooleanValue TRUE = new BooleanValue(true);
	public static final BooleanValue FALSE = new BooleanValue(false);

	static Value forValue(boolean val) {
		return val ? TRUE : FALSE;
	}

	/**
	 * TRUE AND x returns x for NULL, TRUE or FALSE; FALSE AND any of those is FALSE, so FALSE AND
	 * NULL gives FALSE.
	 */
	Value and(Value other) throws SelectorException {
		if (this == TRUE) {
			if (other == NullValue.VALUE)
				return other;
			else if (other == TRUE)
				return TRUE;
			else if (other == FALSE)
				return FALSE;
		} else {
			if (other == NullValue.VALUE ||
					other == TRUE ||
					other == FALSE)
				return FALSE;
		}
		// Reached only for an operand that is neither boolean nor NULL.
		throw new SelectorComparisonException("AND", this, other);
	}

	/**
	 * Mirror of and: TRUE OR a boolean or NULL is TRUE, and FALSE OR x returns x.
	 */
	Value or(Value other) throws SelectorException {
		if (this == TRUE) {
			if (other == NullValue.VALUE ||
					other == TRUE ||
					other == FALSE)
				return TRUE;
		} else {
			if (other == NullValue.VALUE)
				return other;
			else if (other == TRUE)
				return TRUE;
			else if (other == FALSE)
				return FALSE;
		}
		throw new SelectorComparisonException("OR", this, other);
	}

	String toSql() {
		if (this == TRUE)
			return "(SELECT id FROM jms_messages)";
		else
			return "(SELECT id FROM jms_messages WHERE 1 = 0)";
	}
}
