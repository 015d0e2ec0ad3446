/*
 * Selector node for a two-operand operator: comparisons, AND/OR and arithmetic, with op indexing
 * the parallel tables opname, argtype and opresult. typeCheck matches operand type masks against
 * argtype. eval evaluates left then right against a message, short-circuits AND/OR and returns
 * NULL for other operators with a NULL operand. It converts a mismatched operand to double before
 * dispatching to the Value method for op. With debug logging on, eval wraps eval0 to log each
 * result indented by nesting depth.
 */
package com.obnefen.eas.jms;

import javax.jms.InvalidSelectorException;

final class BinaryExpression extends Expression {

	/**
	 * Operator codes double as indexes into opname, argtype and opresult, so their order must
	 * match those arrays.
	 */
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	public static final int LT = 2;
	public static final int LE = 3;
	public static final int GT = 4;
	public static final int GE = 5;
	public static final int AND = 6;
	public static final int OR = 7;
	public static final int PLUS = 8;
	public static final int MINUS = 9;
	public static final int MULTIPLY = 10;
	public static final int DIVIDE = 11;

	static String[] opname = {
		"=", "<>", "<", "<=", ">", ">=", "AND", "OR", "+", "-", "*", "/"
	};

	/**
	 * Type mask each operand must overlap: equality takes any type, logical operators booleans,
	 * the rest numbers.
	 */
	static int[] argtype = {
		Value.ANY,
		Value.ANY,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER
	};

	static int[] opresult = {
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.BOOLEAN,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER,
		Value.NUMBER
	};

	final Expression left;
	final Expression right;
	final int op;

	BinaryExpression(Expression left, Expression right, int op) {
		this.left = left;
		this.right = right;
		this.op = op;
	}

	/**
	 * True when opresult for op shares a bit with NUMBER, as it does for PLUS through DIVIDE.
	 */
	boolean maybeNumber() {
		if ((opresult[op] & Value.NUMBER) != 0)
			return true;
		else
			return false;
	}

	int typeCheck() throws InvalidSelectorException {

		int t1 = left.typeCheck();
		int t2 = right.typeCheck();

		int arg_type = argtype[op];

		if ((t1 & arg_type) == 0) {
			throw new InvalidSelectorException(
					"bad left operand for operator '"
							+ opname[op] + "'");
		}

		if ((t2 & arg_type) == 0) {
			throw new InvalidSelectorException(
					"bad right operand for operator '"
							+ opname[op] + "'");
		}

		// Even for '=' and '<>', which accept ANY, the two operand masks must share at least one
		// bit.
		if ((t1 & t2) == 0) {
			throw new InvalidSelectorException(
					"incompatible operands for operator '"
							+ opname[op] + "'");
		}

		// Arithmetic results take the type bits common to both operands.
		if (opresult[op] == Value.BOOLEAN)
			return Value.BOOLEAN;
		else
			return t1 & t2;
	}

	/**
	 * Nesting depth shared by every instance and thread, used only to indent debug output.
	 */
	static int level = 0;

	/**
	 * Indentation stops growing at nine spaces for any depth of nine or more.
	 */
	static String spaces() {
		switch (level) {
			case 0:
				return "";
			case 1:
				return " ";
			case 2:
				return "  ";
			case 3:
				return "   ";
			case 4:
				return "    ";
			case 5:
				return "     ";
			case 6:
				return "      ";
			case 7:
				return "       ";
			case 8:
				return "        ";
			default:
				return "         ";
		}
	}

	/**
	 * level is raised around eval0 so nested nodes log with deeper indentation, then lowered
	 * again.
	 */
	Value eval(JMSWireMessage msg) throws SelectorException {
		if (log.isDebugEnabled()) {
			level++;
			Value result = eval0(msg);
			log.debug(spaces() + opname[op] + " => " + result);
			level--;
			return result;
		} else {
			return eval0(msg);
		}
	}

	Value eval0(JMSWireMessage msg) throws SelectorException {

		Value l, r;

		l = left.eval(msg);
		if (log.isDebugEnabled()) {
			log.debug(spaces() + "lhs=" + l);
		}
		// A TRUE left side for OR or a FALSE left side for AND decides the result without
		// evaluating the right side.
		if (op == OR && l == BooleanValue.TRUE)
			return BooleanValue.TRUE;
		if (op == AND && l == BooleanValue.FALSE)
			return BooleanValue.FALSE;

		r = right.eval(msg);
		if (log.isDebugEnabled()) {
			log.debug(spaces() + "rhs=" + r);
		}

		// The right side can decide it too; for example, NULL AND FALSE gives FALSE rather than
		// NULL.
		if (op == OR && r == BooleanValue.TRUE)
			return BooleanValue.TRUE;
		if (op == AND && r == BooleanValue.FALSE)
			return BooleanValue.FALSE;

		int ltype = l.getType();
		int rtype = r.getType();

		// Logical operators accept only boolean or NULL operands and leave three-valued logic to
		// the left value's and/or; anything else throws.
		if (op == AND || op == OR) {
			if ((ltype == Value.BOOLEAN ||
					ltype == Value.NULL) &&
					(rtype == Value.BOOLEAN ||
							rtype == Value.NULL)) {
				if (op == AND)
					return l.and(r);
				if (op == OR)
					return l.or(r);
			}
			throw new SelectorComparisonException(opname[op], l, r);
		} else if (ltype == Value.NULL || rtype == Value.NULL) {
			// Any non-logical operator with a NULL operand yields NULL.
			return NullValue.VALUE;
		}

		// With mismatched types, only a double on one side converts the other; for example, a
		// non-double 2 + 1.5 becomes 2.0 + 1.5. Other mixes throw, reporting the original
		// operands.
		if (ltype != rtype) {
			Value l0 = l;
			Value r0 = r;

			if (ltype == Value.DOUBLE) {
				r = r.doubleValue();
				rtype = r.getType();
			} else if (rtype == Value.DOUBLE) {
				l = l.doubleValue();
				ltype = l.getType();
			}

			if (ltype != rtype)
				throw new SelectorComparisonException(opname[op], l0, r0);
		}

		// Both operands now share a type, and the Value subclass carries out the operation.
		switch (op) {
			case EQUAL:
				return l.equal(r);
			case NOT_EQUAL:
				return l.notEqual(r);
			case LT:
				return l.lessThan(r);
			case LE:
				return l.lessThanEqual(r);
			case GT:
				return l.greaterThan(r);
			case GE:
				return l.greaterThanEqual(r);
			case PLUS:
				return l.plus(r);
			case MINUS:
				return l.minus(r);
			case MULTIPLY:
				return l.multiply(r);
			case DIVIDE:
				return l.divide(r);
			default:
				throw new SelectorException(
						"internal error: no such operator " + op);
		}
	}
}
