/*
 * Supplies source fragments for an enumeration over decimal values held as java.math.BigDecimal,
 * an object, so values need no boxing: getNewWrappedValue returns its input and getWrappedValue is
 * the cast variable itself.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDDecimalEnumerationClass extends AbstractEnumerationClass {

  public XSDDecimalEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  base;
  }

  protected String decorateValue(String value) {
    // For example, value 1.5 yields new java.math.BigDecimal("1.5").
    return new StringBuffer("new java.math.BigDecimal(\"").append(value).append("\")").toString();
  }

  protected String getCast(String member) {
    // The local d declared here is the "d" that getWrappedValue returns.
    return  new StringBuffer("java.math.BigDecimal d = (java.math.BigDecimal)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "d";
  }

  protected String asString(String string) {
    // BigDecimal is an object, so its toString is called: asString("d") gives d.toString().
    return new StringBuffer(String.valueOf(string)).append(".toString()").toString();
  }
}
