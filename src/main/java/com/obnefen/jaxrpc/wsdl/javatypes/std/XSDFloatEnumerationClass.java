/*
 * Supplies source fragments for an enumeration over float values: boxing with new Float, suffixing
 * literals, casting a member to Float and unboxing it, and turning it into a String.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDFloatEnumerationClass  extends AbstractEnumerationClass {

  public XSDFloatEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  new StringBuffer("new Float(").append(base).append(")").toString();
  }

  protected String decorateValue(String value) {
    // The f suffix makes the literal a float, e.g. 1.5 becomes 1.5f; without it Java reads 1.5 as
    // a double.
    return new StringBuffer(String.valueOf(value)).append("f").toString();
  }

  protected String getCast(String member) {
    // Declares the local f that "f.floatValue()" from getWrappedValue reads, so the two names must
    // match.
    return  new StringBuffer("Float f = (Float)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "f.floatValue()";
  }

  protected String asString(String string) {
    // Concatenating with an empty string turns the primitive into text, e.g. asString("v") gives
    // ""+v.
    return new StringBuffer("\"\"+").append(string).toString();
  }
}
