/*
 * Writes a Byte as decimal text. Through SimpleTypeDelegateBase, a null value becomes xsi:nil
 * rather than an error.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class WrapperByteTypeDelegate extends SimpleTypeDelegateBase {

  protected static WrapperByteTypeDelegate instance = new WrapperByteTypeDelegate(); 

  private WrapperByteTypeDelegate() {
  }

  public String getValueOf(Object val) {
    return((Byte)val).toString();
  } 

  public static SimpleTypeDelegate getInstance() {
    return instance;
  }
}
