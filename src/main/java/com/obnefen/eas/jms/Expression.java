/*
 * Abstract base for selector expression nodes: eval computes a Value for each message, typeCheck
 * defaults to ANY and maybeNumber to false.
 */
package com.obnefen.eas.jms;

import javax.jms.InvalidSelectorException;

import org.apache.log4j.Category;

abstract class Expression
{
  abstract Value eval(JMSWireMessage jmswm)
    throws SelectorException;

  int typeCheck()
    throws InvalidSelectorException
  {
    return Value.ANY;
  }

  boolean maybeNumber()
  {
    return false;
  }

  static Category log = Category.getInstance(Expression.class);
}
