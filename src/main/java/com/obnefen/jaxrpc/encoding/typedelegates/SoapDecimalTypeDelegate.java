package com.obnefen.jaxrpc.encoding.typedelegates;

import java.math.BigDecimal;

/**
 * Writes BigDecimal values for the SOAP encoding decimal type.
 */
public class SoapDecimalTypeDelegate extends SimpleTypeDelegateBase {
	  protected static SoapDecimalTypeDelegate instance = new SoapDecimalTypeDelegate();

	  private SoapDecimalTypeDelegate() {
	  }

	  public String getValueOf(Object val){
	      // BigDecimal.toString may give exponent form, such as "1E+3"; toPlainString does not.
	      return ((BigDecimal)val).toPlainString();
	  }

	  public static SimpleTypeDelegate getInstance(){
	      return instance;
	  }
}
