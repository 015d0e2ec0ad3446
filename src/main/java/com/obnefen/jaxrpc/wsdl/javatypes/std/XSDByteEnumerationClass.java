/*
 * Supplies the Java source fragments for an enumeration over a byte type: boxing a value, writing
 * a literal, casting a member back, unboxing it and turning it into a String. For example
 * getNewWrappedValue("x") gives "new Byte(x)".
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDByteEnumerationClass extends AbstractEnumerationClass {

  public XSDByteEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  new StringBuffer("new Byte(").append(base).append(")").toString();
  }

  protected String decorateValue(String value) {
    // FIXME byte may be non-decimal digit (hexdecimalByte or octalByte)
    return value;
  }

  /**
   * Declares the local b that "b.byteValue()" from getWrappedValue reads, so the two names must
   * match.
   */
  protected String getCast(String member) {
    return  new StringBuffer("Byte b = (Byte)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "b.byteValue()";
  }

  protected String asString(String string) {
    // Concatenating with an empty string turns the primitive into text, e.g. asString("v") gives
    // ""+v.
    return new StringBuffer("\"\"+").append(string).toString();
  }
}
