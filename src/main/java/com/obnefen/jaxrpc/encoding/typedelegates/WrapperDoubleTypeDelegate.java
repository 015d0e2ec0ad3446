/*
 * Writes a Double with Double.toString, so large values appear as 1.0E10. A null value becomes
 * xsi:nil through the base class.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

public class WrapperDoubleTypeDelegate extends SimpleTypeDelegateBase {
	  protected static WrapperDoubleTypeDelegate instance = new WrapperDoubleTypeDelegate(); 

	  private WrapperDoubleTypeDelegate() {
	  }

	  public String getValueOf(Object val) {
	    return ((Double)val).toString();
	  } 

	  public static SimpleTypeDelegate getInstance() {
	      return instance;
	  }
}
