/*
 * A selector node for IS NULL and IS NOT NULL. It compares the identifier's value with the shared
 * NullValue.VALUE by identity and flips the result when negated.
 */
package com.obnefen.eas.jms;

final class IsNullExpression extends Expression
{
  IsNullExpression(String ident, boolean negation)
  {
    this.ident = new IdentifierExpression(ident);
    this.negation = negation;
  }

  int typeCheck()
  {
    return Value.BOOLEAN;
  }

  Value eval(JMSWireMessage jmswm)
    throws SelectorException
  {
    Value val = ident.eval(jmswm);

    if (val == NullValue.VALUE)
      return BooleanValue.forValue(!negation);

    return BooleanValue.forValue(negation);
  }

  Expression ident;
  boolean negation;
}
