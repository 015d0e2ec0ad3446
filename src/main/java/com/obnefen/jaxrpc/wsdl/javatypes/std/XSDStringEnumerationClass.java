/*
 * Supplies source fragments for an enumeration over string values, which need no boxing or
 * conversion: getNewWrappedValue, decorateValue and asString return their input unchanged, and a
 * member is only cast to String.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDStringEnumerationClass extends AbstractEnumerationClass {

  public XSDStringEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  base;
  }

  protected String decorateValue(String value) {
    return value;
  }

  protected String getCast(String member) {
    // The local s declared here is the "s" that getWrappedValue returns.
    return  new StringBuffer("String s = (String)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "s";
  }

  protected String asString(String string) {
    return string;
  }
}
