/*
 * Serializes one simple-typed value by handing it to a type delegate that is chosen once, at
 * construction, from the Java class and XML type. In encoded mode the XML type must be in the XML
 * Schema or SOAP encoding namespace, or serialize throws. Literal mode skips that check. The
 * delegate keeps its XML type and URI in fields, so each write sets them and then writes the value
 * under a lock on the delegate.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegate;
import com.obnefen.jaxrpc.maps.JavaTypeAndSimpleTypeDelegateMapper;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class SimpleTypeSOAPSerializer extends SOAPSerializer {

  private static final Category log = Category.getInstance(SimpleTypeSOAPSerializer.class);

  protected SimpleTypeDelegate typeDelegate;

  protected boolean _isLiteral = false;

  protected boolean isLiteral() {
    return _isLiteral;
  }

  public SimpleTypeSOAPSerializer(Class javaType, QName xmlType, boolean isLiteral) {
    super(javaType, xmlType);

    if (log.isDebugEnabled())
      if (javaType == QName.class)
        log.debug("QName in SimpleTypeSOAPSerializer");

    // The delegate is resolved here only and is not looked up again on each call.
    typeDelegate =
      JavaTypeAndSimpleTypeDelegateMapper.getInstance().getTypeDelegate(
          javaType,
          xmlType);
    _isLiteral = isLiteral;
  }

  /**
   * Ignores the Type argument and passes the rest, reordered, to the five-argument overload.
   */
  public void serialize(
      String paramName,
      String uri,
      Object obj,
      XMLWriter xmlWriter,
      SOAPSerializationContext context,
      Type type) {
    serialize(obj, paramName, uri, xmlWriter, context);
  }

  public void serialize(
      Object obj,
      String paramName,
      String uri,
      XMLWriter xmlWriter,
      SOAPSerializationContext context) {

    // For example, an encoded serializer for a type in a custom namespace fails here, while the
    // same type with isLiteral true reaches the delegate.
    if (!_isLiteral
        && !"http://www.w3.org/2001/XMLSchema".equals(this.xmlType.getNamespaceURI())
        && !"http://schemas.xmlsoap.org/soap/encoding/".equals(this.xmlType.getNamespaceURI())) {
      throw new JAXRPCEncodingException("This serializer: "
          + this.getClass().getName()
          + " cannot serialize objects of type: "
          + this.xmlType.toString());
    }

    // The setters and writeValue must run inside one lock, or another thread using the same
    // delegate could change its type or URI between the calls.
    synchronized (typeDelegate) {
      typeDelegate.setXmlType(this.xmlType);
      typeDelegate.setUri(uri);
      typeDelegate.writeValue(obj, paramName, xmlWriter, _isLiteral);
    }
  }

  /**
   * serialize writes simple values whole, so this second phase only logs an error and writes
   * nothing.
   */
  public void finishSerialization(
      Object obj,
      XMLWriter xmlWriter,
      SOAPSerializationContext context,
      Type type) {
    log.error("finishSerialization called on SimpleTypeSOAPSerializer");
  }
}
