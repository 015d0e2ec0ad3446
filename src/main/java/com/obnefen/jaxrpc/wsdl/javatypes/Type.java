package com.obnefen.jaxrpc.wsdl.javatypes;

import javax.xml.namespace.QName;

/**
 * All types we know of
 *   
 */

public interface Type extends Entity
{
  /**
   * The name including its package, as it is written into generated source.
   */
  public String asFullyQualifiedName();

  /**
   * Sets the default value of the type
   * @param _defaultValue
   */
  public void setDefaultValue(String _defaultValue);

  public String getDefaultValue();

  /**
   * The XML schema type that this Java type maps to.
   */
  public void setXmlType(QName xsdType);

  public QName getXmlType();

  /** Gets the java.lang.Class representation of the type */
  public Class getClassType();
}
