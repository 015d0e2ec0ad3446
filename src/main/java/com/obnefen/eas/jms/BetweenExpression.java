/*
 * Selector node for value BETWEEN lower AND upper, optionally negated. typeCheck requires all
 * three operands to be numeric and reports a boolean result. eval evaluates the operands against a
 * message and yields NULL if any of them is NULL. It converts all three to double when any one is
 * a double, then delegates the range test to Value.between.
 */
package com.obnefen.eas.jms;

import javax.jms.InvalidSelectorException;

final class BetweenExpression extends Expression {

	final Expression value;
	final Expression lower;
	final Expression upper;
	final boolean negation;

	BetweenExpression(Expression value, Expression lower,
					  Expression upper, boolean negation) {
		this.value = value;
		this.lower = lower;
		this.upper = upper;
		this.negation = negation;
	}

	int typeCheck() throws InvalidSelectorException {
		int tv = value.typeCheck();
		int tl = lower.typeCheck();
		int tu = upper.typeCheck();

		if ((tv & Value.NUMBER) == 0)
			throw new InvalidSelectorException("test operand is not a number");
		if ((tl & Value.NUMBER) == 0)
			throw new InvalidSelectorException("lower operand is not a number");
		if ((tu & Value.NUMBER) == 0)
			throw new InvalidSelectorException("upper operand is not a number");

		return Value.BOOLEAN;
	}

	Value eval(JMSWireMessage msg) throws SelectorException {
		Value val = value.eval(msg);
		Value low = lower.eval(msg);
		Value upp = upper.eval(msg);

		int vtype = val.getType();
		int ltype = low.getType();
		int utype = upp.getType();

		// Three-valued logic: any NULL operand makes the test unknown, whether or not it is
		// negated.
		if (vtype == Value.NULL ||
				ltype == Value.NULL ||
				utype == Value.NULL)
			return NullValue.VALUE;

		// Mixed operands are brought to one type; for example, a non-double 5 with bounds 1 and
		// 7.5 becomes 5.0, 1.0 and 7.5 through doubleValue.
		if (vtype == Value.DOUBLE ||
				ltype == Value.DOUBLE ||
				utype == Value.DOUBLE) {
			val = val.doubleValue();
			low = low.doubleValue();
			upp = upp.doubleValue();
		}
		// Types are read again because the conversion may have changed them.
		vtype = val.getType();
		ltype = low.getType();
		utype = upp.getType();

		// When no double is present, operands of differing types are rejected at evaluation time
		// rather than coerced.
		if (vtype != ltype || vtype != utype) {
			throw new SelectorTypeException("type mismatch in BETWEEN expression");
		}

		Value result = val.between(low, upp);
		// NOT BETWEEN swaps TRUE and FALSE and keeps NULL; any other result falls through
		// unchanged.
		if (negation) {
			if (result == BooleanValue.TRUE)
				return BooleanValue.FALSE;
			else if (result == BooleanValue.FALSE)
				return BooleanValue.TRUE;
			else if (result == NullValue.VALUE)
				return NullValue.VALUE;
		}
		return result;
	}


}
