/*
 * A double-precision selector operand. Its comparisons and arithmetic cast the other operand to
 * DoubleValue without checking, so both sides must already be promoted.
 */
package com.obnefen.eas.jms;

final class DoubleValue extends Value
{
  public String toString()
  {
    return String.valueOf(value);
  }

  DoubleValue(double d)
  {
    super(DOUBLE);
    value = d;
  }

  DoubleValue(String s)
  {
    super(DOUBLE);
    // Drops one trailing type suffix so that Java-style literals parse: "2.5f" becomes 2.5 and
    // "1e3D" becomes 1000.0.
    char last = s.charAt(s.length() - 1);
    if (last == 'd' || last == 'D' || last == 'f' || last == 'F')
      s = s.substring(0, s.length() - 1);
    value = Double.parseDouble(s);
  }

  boolean maybeNumber()
  {
    return true;
  }

  boolean isEqual(Value other)
  {
    // This is a plain double comparison, so NaN is never equal to, or less than, anything.
    return value == ((DoubleValue) other).value;
  }

  boolean isLessThan(Value other)
  {
    return value < ((DoubleValue) other).value;
  }

  Value plus(Value other)
  {
    return new DoubleValue(value + ((DoubleValue) other).value);
  }

  Value minus(Value other)
  {
    return new DoubleValue(value - ((DoubleValue) other).value);
  }

  Value multiply(Value other)
  {
    return new DoubleValue(value * ((DoubleValue) other).value);
  }

  Value divide(Value other)
  {
    return new DoubleValue(value / ((DoubleValue) other).value);
  }

  Value doubleValue()
  {
    return this;
  }

  final double value;
}
