/*
 * Supplies source fragments for an enumeration over integer values held as java.math.BigInteger,
 * an object, so values need no boxing: getNewWrappedValue returns its input and getWrappedValue is
 * the cast variable.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class XSDIntegerEnumerationClass extends AbstractEnumerationClass {

  public XSDIntegerEnumerationClass(String name, JavaPackage _package,
      Type enumType, QName xmlType) {
    super(name, _package, enumType, xmlType);
  }

  protected String getNewWrappedValue(String base) {
    return  base;
  }

  protected String decorateValue(String value) {
    // The value goes through string concatenation for the String constructor: 42 yields new
    // java.math.BigInteger(""+42), which passes the string "42".
    return new StringBuffer("new java.math.BigInteger(\"\"+").append(value).append(")").toString();
  }

  protected String getCast(String member) {
    // The local i declared here is the "i" that getWrappedValue returns.
    return  new StringBuffer("java.math.BigInteger i = (java.math.BigInteger)").append(member).append(";").toString();
  }

  protected String getWrappedValue() {
    return "i";
  }

  protected String asString(String string) {
    // BigInteger is an object, so its toString is called: asString("i") gives i.toString().
    return new StringBuffer(String.valueOf(string)).append(".toString()").toString();
  }
}
