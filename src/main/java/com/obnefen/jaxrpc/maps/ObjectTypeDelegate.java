/*
 * Singleton delegate registered for values whose Java class is exactly Object. The value text is
 * the object's toString(), and the reported SOAP type is always "xsd:object".
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegateBase;

public class ObjectTypeDelegate extends SimpleTypeDelegateBase
{
  private ObjectTypeDelegate()
  {
  }

  public String getValueOf(Object object)
  {
    // A null object throws NullPointerException here.
    return object.toString();
  }

  public String getSOAPType(Object object)
  {
    return "xsd:object";
  }

  public static ObjectTypeDelegate getInstance()
  {
    return instance;
  }

  protected static ObjectTypeDelegate instance = new ObjectTypeDelegate();
}
