/*
 * A selector identifier node that resolves either a fixed JMS header field or a named message
 * property. The constructor classifies the name once into kind. That kind then decides both the
 * static type that typeCheck reports and the lookup that eval performs.
 */
package com.obnefen.eas.jms;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

final class IdentifierExpression extends Expression
{
  IdentifierExpression(String ident)
  {
    this.ident = ident;

    // Matching is exact and case-sensitive; every other name, including other JMS-prefixed header
    // names, is treated as a user property.
    if (ident.equals("JMSDeliveryMode"))
      kind = JMSDeliveryMode;
    else if (ident.equals("JMSPriority"))
      kind = JMSPriority;
    else if (ident.equals("JMSMessageID"))
      kind = JMSMessageID;
    else if (ident.equals("JMSTimestamp"))
      kind = JMSTimestamp;
    else if (ident.equals("JMSCorrelationID"))
      kind = JMSCorrelationID;
    else if (ident.equals("JMSType"))
      kind = JMSType;
    else kind = PROPERTY;
  }

  int typeCheck()
  {
    switch (kind)
    {
      case JMSDeliveryMode:
      case JMSMessageID:
      case JMSCorrelationID:
      case JMSType:
        return Value.STRING;

      case JMSPriority:
      case JMSTimestamp:
        return Value.LONG;

      default:
        return Value.ANY;
    }
  }

  boolean maybeNumber()
  {
    return (typeCheck() & Value.NUMBER) != 0;
  }

  Value eval(JMSWireMessage jmswm)
    throws SelectorException
  {
    try
    {
      switch (kind)
      {
        case PROPERTY:

          // An absent property evaluates to the shared NullValue instead of raising an error.
          if (!jmswm.propertyExists(ident)) return NullValue.VALUE;

          return Value.forObject(jmswm.getObjectProperty(ident));

        case JMSDeliveryMode:

          // Delivery mode is exposed as a string, so selectors compare it with 'PERSISTENT' or
          // 'NON_PERSISTENT', not with the numeric constant.
          if (jmswm.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
            return new StringValue("PERSISTENT");

          return new StringValue("NON_PERSISTENT");

        case JMSPriority:

          return new LongValue(jmswm.getJMSPriority());

        case JMSMessageID:

          return Value.forObject(jmswm.getJMSMessageID());

        case JMSTimestamp:

          return new LongValue(jmswm.getJMSTimestamp());

        case JMSCorrelationID:

          return Value.forObject(jmswm.getJMSCorrelationID());

        case JMSType:

          return Value.forObject(jmswm.getJMSType());

        default:

          throw new SelectorException("internal error");
      }
    }
    catch (MessageFormatException mfex)
    {
      // MessageFormatException must be caught before its superclass JMSException. It maps to null
      // so that an unconvertible value does not abort selection, while any other JMS failure does.
      return NullValue.VALUE;
    }
    catch (JMSException jmsex)
    {
      throw new SelectorException("internal error");
    }
  }

  final String ident;
  final int kind;

  static final int PROPERTY = 0;
  static final int JMSDeliveryMode = 1;
  static final int JMSPriority = 2;
  static final int JMSMessageID = 3;
  static final int JMSTimestamp = 4;
  static final int JMSCorrelationID = 5;
  static final int JMSType = 6;
}
