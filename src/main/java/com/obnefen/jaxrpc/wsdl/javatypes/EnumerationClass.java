/*
 * Java class model that collects XSD enumeration values as labels.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

import com.obnefen.jaxrpc.metamodel.xsd.XSDEnumeration;

public interface EnumerationClass extends JavaClass
{
  public void addLabel(XSDEnumeration label);
}
