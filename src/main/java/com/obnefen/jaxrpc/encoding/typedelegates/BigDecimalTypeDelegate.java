/*
 * Writes a BigDecimal as plain decimal text through a single static instance.
 * SimpleTypeDelegateBase adds the element, the type attribute and nil.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import java.math.BigDecimal;

public class BigDecimalTypeDelegate extends SimpleTypeDelegateBase {

  protected static BigDecimalTypeDelegate instance;

  private BigDecimalTypeDelegate() {
  }

  public String getValueOf(Object val) {
    // toPlainString avoids exponent form, so 1E+3 is written as 1000.
    return ((BigDecimal)val).toPlainString();
  }

  public static SimpleTypeDelegate getInstance() {
    return instance;
  }

  static {
    instance = new BigDecimalTypeDelegate();
  }
}
