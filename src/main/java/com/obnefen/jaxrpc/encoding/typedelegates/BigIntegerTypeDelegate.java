/*
 * Writes a BigInteger as base-10 text, for example 12345678901234567890, through one static
 * instance. SimpleTypeDelegateBase writes the element and handles nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import java.math.BigInteger;

public class BigIntegerTypeDelegate extends SimpleTypeDelegateBase {

  protected static BigIntegerTypeDelegate instance;

  private BigIntegerTypeDelegate() {
  }

  public String getValueOf(Object val) {
    return ((BigInteger)val).toString();
  }

  public static SimpleTypeDelegate getInstance() {
    return instance;
  }

  static {
    instance = new BigIntegerTypeDelegate();
  }
}
