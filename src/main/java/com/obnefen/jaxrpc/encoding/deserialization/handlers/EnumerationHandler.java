/*
 * Turns an already deserialized simple value into an instance of a Java enumeration class. This
 * handler does not parse text itself. A caller supplies the enumeration class and the context,
 * then passes in the raw value through setEnumValue, which completes the element at once. On
 * completion the handler invokes a fromValue method on the enumeration class, stores the result as
 * the deserialized value, and registers it under the href id when there is one. The child-handler
 * hooks of the typed base class are not used: each logs an error and returns null.
 */
package com.obnefen.jaxrpc.encoding.deserialization.handlers;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeDeserializerInfo;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;

public class EnumerationHandler extends TypedHandler {
  private static final Category log =
    Category.getInstance(EnumerationHandler.class);
  private Class javaType;
  private SimpleHandler enumValueHandler;
  private Object enumValue;
  /**
   * Kept from setContext because setEnumValue finishes the element without being given a context;
   * endElement reads it when an href id is present.
   */
  private SOAPDeserializationContext context;

  public EnumerationHandler (
    OperationInfo messageInfo,
    ArrayHandler enclosingArrayHandler,
    int arrayIndex) {
    super (messageInfo, enclosingArrayHandler, arrayIndex);
  }

  public EnumerationHandler (
    OperationInfo messageInfo,
    Object      enclosingObject,
    String      propertyName)
  {
    super(messageInfo, enclosingObject, propertyName);
  }

  public EnumerationHandler(
      QName partName,
      OperationInfo messageInfo,
      String hrefID)
    {
      super (partName, messageInfo, hrefID);
    }

  /**
   * Calls endElement with a null name, so javaType must already be set, and so must the context
   * when an href id exists; a null object fails at enumValue.getClass() in endElement.
   */
  public void setEnumValue(Object object) {
    enumValue = object;

    endElement (null, context);
  }

  protected QName getType(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "getType() should never be called on [" + getClass().getName() + "]");
    return null;
  }

  protected TypedHandler newArrayHandler(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "newArrayHandler() should never be called on ["
        + getClass().getName()
        + "]");
    return null;
  }

  protected TypedHandler newEnumerationHandler(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "newEnumerationHandler() should never be called on ["
        + getClass().getName()
        + "]");
    return null;
  }

  protected TypedHandler newJavaBeanHandler(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "newJavaBeanHandler() should never be called on ["
        + getClass().getName()
        + "]");
    return null;
  }

  protected NILHandler newNILHandler(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "newNILHandler() should never be called on [" + getClass().getName() + "]");
    return null;
  }

  protected SimpleTypeDeserializerInfo newSimpleTypeDeserializerInfo(
    QName name,
    Attributes attributes,
    SOAPDeserializationContext context)
  {
    log.error(
      "newSimpleTypeDeserializerInfo() should never be called on ["
        + getClass().getName()
        + "]");
    return null;
  }

  public void endElement(QName name, SOAPDeserializationContext context) {

    if (log.isDebugEnabled()) {
      log.debug("EnumerationHandler.endElement: " + name);
    }

    Class enumValueType = enumValue.getClass();
    if (log.isDebugEnabled()) {
        log.debug("Got deserialized enum value of type [" + enumValueType + "]");
      }

    Object enumWrapper = null;

    // Only methods declared on javaType itself are searched, not inherited ones, in the order
    // reflection returns them.
    Method methods[] = javaType.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method currentMethod = methods[i];
      currentMethod.getParameterTypes();

      // Wraps the raw value with the first "fromValue" method that can be invoked.
      if (currentMethod.getName().equals("fromValue")) {
        Object[] args = new Object[1];
        args[0] = enumValue;
        try {
          // Invoked with a null receiver, so a static fromValue taking the raw value is expected.
          // If one overload throws any of the caught exceptions, its trace is printed and the loop
          // goes on to the next method named fromValue.
          enumWrapper = currentMethod.invoke(null, args);
          break;
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }
    // When no fromValue call succeeded, enumWrapper is still null and null becomes the
    // deserialized value.
    setDeserializedValue(enumWrapper);

    objectFinished();

    // An href id marks this value as the target of a multi-reference, so the context is told that
    // the id now resolves to the finished value.
    if (getHrefID() != null) {
        context.idResolved(getHrefID(), getDeserializedValue());
      }
  }

  public void setEnumerationType (Class javaType) {
    this.javaType = javaType;
  }

  public Object getEnumValue() {
    return enumValue;
  }

  public void setContext(SOAPDeserializationContext context) {
    this.context = context;
  }
}
