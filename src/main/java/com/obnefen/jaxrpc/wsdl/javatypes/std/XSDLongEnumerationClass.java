/*
 * Supplies source fragments for an enumeration over long values: boxing with new Long, suffixing
 * literals, casting a member to Long and unboxing it, and turning it into a String.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDLongEnumerationClass extends AbstractEnumerationClass {

  public XSDLongEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  new StringBuffer("new Long(").append(base).append(")").toString();
  }

  protected String decorateValue(String value) {
    // The l suffix makes the literal a long, so a value beyond int range such as 3000000000
    // compiles as 3000000000l.
    return new StringBuffer(String.valueOf(value)).append("l").toString();
  }

  protected String getCast(String member) {
    // Declares the local l that "l.longValue()" from getWrappedValue reads, so the two names must
    // match.
    return  new StringBuffer("Long l = (Long)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "l.longValue()";
  }

  protected String asString(String string) {
    // Concatenating with an empty string turns the primitive into text, e.g. asString("v") gives
    // ""+v.
    return new StringBuffer("\"\"+").append(string).toString();
  }
}
