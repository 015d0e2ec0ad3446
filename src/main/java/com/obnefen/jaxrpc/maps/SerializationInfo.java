/*
 * Bundles one object to serialize with its serialization context, Java class, XML type name and
 * WSDL type description, so they travel as one argument. Each field is set only in the
 * constructor, and the class has no setters.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializationContext;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class SerializationInfo
{
  public SerializationInfo(Object obj, SOAPSerializationContext context, Class javaType, QName xmlType, Type type)
  {
    this.obj = obj;
    this.context = context;
    this.javaType = javaType;
    this.xmlType = xmlType;
    // The constructor parameter named type is stored as the WSDL type returned by getWsdlType.
    this.wsdlType = type;
  }

  public Object getObject()
  {
    return obj;
  }

  public SOAPSerializationContext getSerializationContext()
  {
    return context;
  }

  public Class getJavaType()
  {
    return javaType;
  }

  public Type getWsdlType()
  {
    return wsdlType;
  }

  public QName getXmlType()
  {
    return xmlType;
  }

  public String toString()
  {
    // Returns a fixed label, not any of the held values.
    return "ser_info";
  }

  private Object obj;

  private SOAPSerializationContext context;

  private Class javaType;

  private QName xmlType;

  private Type wsdlType;
}
