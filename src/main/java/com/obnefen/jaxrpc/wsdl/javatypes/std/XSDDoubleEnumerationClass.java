/*
 * Supplies source fragments for an enumeration over double values: boxing with new Double, writing
 * the literal unchanged, casting a member to Double and unboxing it, and turning it into a String.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDDoubleEnumerationClass extends AbstractEnumerationClass {

  public XSDDoubleEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  new StringBuffer("new Double(").append(base).append(")").toString();
  }

  protected String decorateValue(String value) {
    return value;
  }

  protected String getCast(String member) {
    // Declares the local d that "d.doubleValue()" from getWrappedValue reads, so the two names
    // must match.
    return  new StringBuffer("Double d = (Double)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "d.doubleValue()";
  }

  protected String asString(String string) {
    // Concatenating with an empty string turns the primitive into text, e.g. asString("v") gives
    // ""+v.
    return new StringBuffer("\"\"+").append(string).toString();
  }
}
