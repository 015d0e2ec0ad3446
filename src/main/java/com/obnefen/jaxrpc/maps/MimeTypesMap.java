/*
 * Maps four attachment-capable Java classes, by class name and by XML type, to MimeTypeImpl
 * descriptions, and builds array types over them on demand. All three tables are static and shared
 * by every instance. getType(String) fills arrayTypes, and getType(Class) answers only for array
 * classes that an earlier getType(String) call registered.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ArrayTypeImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.MimeTypeImpl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class MimeTypesMap
{
  static Map mimeTypesJavaClass = new HashMap();

  static Map mimeTypesQName = new HashMap();

  /**
   * Keyed by the Class name of each built array type; it starts empty and grows only through
   * getType(String).
   */
  static Map arrayTypes;

  MimeTypesMap()
  {
  }

  static
  {
    Type mimeImage = new MimeTypeImpl(MimeType.IMAGE);
    mimeTypesJavaClass.put("java.awt.Image", mimeImage);
    mimeTypesQName.put(mimeImage.getXmlType(), mimeImage);

    Type mimeMultipart = new MimeTypeImpl(MimeType.MULTIPART);
    mimeTypesJavaClass.put("javax.mail.internet.MimeMultipart", mimeMultipart);
    mimeTypesQName.put(mimeMultipart.getXmlType(), mimeMultipart);

    Type mimeSource = new MimeTypeImpl(MimeType.SOURCE);
    mimeTypesJavaClass.put("javax.xml.transform.Source", mimeSource);
    mimeTypesQName.put(mimeSource.getXmlType(), mimeSource);

    Type mimeHandler = new MimeTypeImpl(MimeType.ANY);
    mimeTypesJavaClass.put("javax.activation.DataHandler", mimeHandler);
    mimeTypesQName.put(mimeHandler.getXmlType(), mimeHandler);

    arrayTypes = new HashMap();
  }

  Type getType(String className)
  {
    // Strips one bracket pair per recursion level: "java.awt.Image[][]" becomes
    // "java.awt.Image[]", then "java.awt.Image", which resolves to the image type wrapped twice in
    // ArrayTypeImpl.
    int arrayIndex = className.lastIndexOf("[");
    if(arrayIndex != -1)
    {
      Type elementType = getType(className.substring(0, arrayIndex));
      if(elementType != null)
      {
        ArrayTypeImpl type = new ArrayTypeImpl(elementType, null);

        // Only the first type built for a given array class is stored, but every call still
        // returns its own newly built object.
        if(!arrayTypes.containsKey(type.getClassType().getName()))
        {
          arrayTypes.put(type.getClassType().getName(), type);
        }

        return type;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return (Type) mimeTypesJavaClass.get(className);
    }
  }

  public Type getType(QName xmlType)
  {
    return (Type) mimeTypesQName.get(xmlType);
  }

  public Type getType(Class clazz)
  {
    // Returns null for any class not already registered by getType(String), including unregistered
    // arrays of the MIME classes.
    if(arrayTypes.containsKey(clazz.getName()))
    {
      return (Type) arrayTypes.get(clazz.getName());
    }

    return null;
  }
}
