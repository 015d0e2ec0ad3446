/*
 * Supplies source fragments for an enumeration over int values: boxing with new Integer, writing
 * the literal unchanged, casting a member to Integer and unboxing it, and turning it into a
 * String.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDIntEnumerationClass extends AbstractEnumerationClass {

  public XSDIntEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  new StringBuffer("new Integer(").append(base).append(")").toString();
  }

  protected String decorateValue(String value) {
    // FIXME int may be non-decimal digit (hexdecimal or octal)
    return value;
  }

  protected String getCast(String member) {
    // Declares the local i that "i.intValue()" from getWrappedValue reads, so the two names must
    // match.
    return  new StringBuffer("Integer i = (Integer)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "i.intValue()";
  }

  protected String asString(String string) {
    // Concatenating with an empty string turns the primitive into text, e.g. asString("v") gives
    // ""+v.
    return new StringBuffer("\"\"+").append(string).toString();
  }
}
