/*
 * A selector node for IN and NOT IN that tests whether an identifier's string value is a member of
 * a fixed set.
 */
package com.obnefen.eas.jms;

import java.util.Set;

import javax.jms.InvalidSelectorException;

final class InExpression extends Expression
{
  int typeCheck()
    throws InvalidSelectorException
  {
    int tt = ident.typeCheck();

    // Type checking rejects the expression unless the identifier's type bits include STRING.
    if ((tt & Value.STRING) == 0)
      throw new InvalidSelectorException("target of IN must be a string");

    return Value.BOOLEAN;
  }

  InExpression(String ident, Set list, boolean negation)
  {
    this.ident = new IdentifierExpression(ident);
    this.list = list;
    this.negation = negation;
  }

  Value eval(JMSWireMessage jmswm)
    throws SelectorException
  {
    Value val = ident.eval(jmswm);

    switch (val.getType())
    {
      case Value.STRING:
        {
          String stringValue = ((StringValue) val).value;
          boolean result = list.contains(stringValue);
          if (negation) result = !result;
          log.debug((negation ? "NOT " : "") + "IN (...) / " + stringValue + " => " + result);
          return BooleanValue.forValue(result);
        }

      // A missing identifier yields null, not false, even under NOT, so NOT IN cannot turn an
      // unknown value into true.
      case Value.NULL:

        return NullValue.VALUE;

      default:

        throw new SelectorTypeException(val + " in (...)");
    }
  }

  final Expression ident;
  final Set list;
  final boolean negation;
}
