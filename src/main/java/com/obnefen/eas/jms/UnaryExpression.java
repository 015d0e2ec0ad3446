/*
 * Applies a selector's unary minus, plus or NOT to one subexpression. typeCheck validates the
 * operand's type bits before evaluation, and eval computes the result for each message, letting
 * NULL pass through.
 */
package com.obnefen.eas.jms;

import javax.jms.InvalidSelectorException;

final class UnaryExpression extends Expression
  {

    public static final int
    MINUS = 0,
    PLUS = 1,
    NOT = 2;


    final Expression exp;
    final int op;

    UnaryExpression(Expression exp, int op)
    {
      this.exp = exp;
      this.op = op;
    }


    boolean maybeNumber()
    {
      return op == PLUS || op == MINUS;
    }

    /**
     * Type bits may be combined, so a check passes when any allowed bit is set; NOT always reports
     * BOOLEAN, while +/- pass through the operand's possibly mixed numeric bits.
     */
    int typeCheck() throws InvalidSelectorException
    {
      int tt = exp.typeCheck();
      if (op == NOT)
      {
        if ((tt & (Value.BOOLEAN | Value.NULL)) == 0)
          throw new InvalidSelectorException("operand to NOT must be boolean or NULL");
            return Value.BOOLEAN;
      }
      else
      {
        if ((tt & Value.NUMBER) != 0)
          return tt;
        else
          throw new InvalidSelectorException("operand to unary +/- must be numeric");
      }

    }

    Value eval(JMSWireMessage message) throws SelectorException
    {
      Value v = exp.eval(message);
      int vtype = v.getType();

      switch (op)
      {
        case MINUS:
          // Negation keeps the numeric kind; -Long.MIN_VALUE wraps back to Long.MIN_VALUE in long
          // arithmetic.
          if (vtype == Value.DOUBLE)
          {
            DoubleValue n = (DoubleValue) v;
            return new DoubleValue(-n.value);
          }
          else if (vtype == Value.LONG)
          {
            LongValue n = (LongValue) v;
            return new LongValue(-n.value);
          }
          break;

        case PLUS:
          // Returned unchanged, with no type test at evaluation time.
          return v;

        case NOT:
          if (v == BooleanValue.TRUE)
            return BooleanValue.FALSE;
          else
          if (v == BooleanValue.FALSE)
            return BooleanValue.TRUE;
          else
          if (vtype == Value.NULL)
          {
            // Interpret NOT null as FALSE
            log.debug("NOT null => false");
            return BooleanValue.FALSE;
          }
          break;
      }

      // Allow unary expressions that evaluate to null.

      if (vtype == Value.NULL)
        return v;

      // Reached for a non-numeric operand to minus, or for a NOT operand that is neither boolean
      // nor NULL; minus of NULL has already returned NULL just above.
      throw new SelectorTypeException("unary operator for " + v);
    }

}
