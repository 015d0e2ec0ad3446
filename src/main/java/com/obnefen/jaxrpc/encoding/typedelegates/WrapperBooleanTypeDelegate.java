/*
 * Writes a Boolean as true or false. Unlike the primitive delegate, it writes a null value as
 * xsi:nil instead of rejecting it.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class WrapperBooleanTypeDelegate extends SimpleTypeDelegateBase {

  protected static WrapperBooleanTypeDelegate instance = new WrapperBooleanTypeDelegate();

  private WrapperBooleanTypeDelegate() {
  }

  public String getValueOf(Object val) {
      return((Boolean)(val)).toString();
  } 

  public static SimpleTypeDelegate getInstance(){
      return instance;
  }
}
