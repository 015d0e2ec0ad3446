/*
 * Parses the text of SOAP elements whose type is an XML Schema or SOAPENC simple type, by picking
 * a per-type handler class and pushing a fresh instance of it onto the deserialization context. A
 * static map from type QName to handler Class starts empty and is filled by every constructor
 * call. getHandler looks a QName up in that map and builds the handler by reflection.
 * beginDeserialization uses the xmlType fixed at construction, copies the element's placement data
 * from the info object into the new handler, then pushes it. A separate per-instance list of
 * primitive classes backs isPrimitiveType, and handler classes are loaded by name on first use and
 * cached in static fields shared by all instances.
 */
package com.obnefen.jaxrpc.encoding.deserialization;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SimpleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Deserializer for RPC simple types.
 */

public class SimpleTypeSOAPDeserializer extends SOAPDeserializer
{
  /**
   * Log4j category for this class; the only message written is the debug line naming the handler
   * class chosen in beginDeserialization.
   */
  private static final Category log =
       Category.getInstance(SimpleTypeSOAPDeserializer.class);
  
  /**
   * Maps a type QName to the SimpleHandler class that parses it. Being static, one map serves
   * every instance and the static getHandler. It is created empty and gains entries only when a
   * constructor runs initializeXmlType2HandlerMap, so a lookup made before any instance exists
   * finds nothing and returns null.
   */
  protected static Map xmlType2HandlerMap;
  /**
   * Per-instance list read by isPrimitiveType; each constructor call adds the seven primitive
   * class objects to this instance's own copy.
   */
  protected List primitiveTypes = new ArrayList();
  /**
   * Holds the isLiteral constructor argument; it is assigned as the last step of the constructor,
   * after both tables are filled.
   */
  protected boolean _isLiteral;

  static Class cachedClass1;
  static Class cachedClass2;
  static Class cachedClass3;
  static Class cachedClass4;
  static Class cachedClass5;
  static Class cachedClass6;
  static Class cachedClass7;

  // Lazily resolved handler classes
  static Class stringHandlerClass;
  /**
   * Caches the BigIntegerHandler Class once loaded. Twelve map entries use it: XSD_INTEGER, the
   * four signed and unsigned integer subtypes, XSD_UNSIGNED_LONG and the XSD_1999_ twins of all
   * six. Only the first of them to run with the field still null calls Class.forName.
   */
  static Class bigIntegerHandlerClass;
  /**
   * Caches IntHandler; shared by XSD_INT, XSD_UNSIGNED_SHORT, their XSD_1999_ twins and
   * SOAPENC_INT, five entries in all.
   */
  static Class intHandlerClass;
  /**
   * Caches LongHandler; shared by XSD_LONG, XSD_UNSIGNED_INT, their XSD_1999_ twins and
   * SOAPENC_LONG.
   */
  static Class longHandlerClass;
  /**
   * Caches ShortHandler; shared by XSD_SHORT, XSD_UNSIGNED_BYTE, their XSD_1999_ twins and
   * SOAPENC_SHORT.
   */
  static Class shortHandlerClass;
  /**
   * Caches BigDecimalHandler for the decimal entries: XSD_DECIMAL, XSD_1999_DECIMAL and
   * SOAPENC_DECIMAL.
   */
  static Class bigDecimalHandlerClass;
  /**
   * Caches FloatHandler for XSD_FLOAT, XSD_1999_FLOAT and SOAPENC_FLOAT.
   */
  static Class floatHandlerClass;
  /**
   * Caches DoubleHandler for XSD_DOUBLE, XSD_1999_DOUBLE and SOAPENC_DOUBLE.
   */
  static Class doubleHandlerClass;
  /**
   * Caches BooleanHandler for XSD_BOOLEAN, XSD_1999_BOOLEAN and SOAPENC_BOOLEAN.
   */
  static Class booleanHandlerClass;
  /**
   * Caches ByteHandler for XSD_BYTE, XSD_1999_BYTE and SOAPENC_BYTE.
   */
  static Class byteHandlerClass;
  /**
   * Caches QNameHandler for XSD_QNAME and XSD_1999_QNAME.
   */
  static Class qNameHandlerClass;
  /**
   * Caches CalendarHandler, which serves six entries: dateTime, date and time in both the
   * unprefixed and XSD_1999_ sets.
   */
  static Class calendarHandlerClass;
  /**
   * Caches URIHandler for XSD_ANYURI and XSD_1999_ANYURI.
   */
  static Class uriHandlerClass;
  /**
   * Caches Base64BinaryHandler for XSD_BASE64BINARY and XSD_1999_BASE64BINARY; SOAPENC_BASE64 uses
   * a different handler.
   */
  static Class base64BinaryHandlerClass;
  /**
   * Caches HexBinaryHandler for XSD_HEXBINARY and XSD_1999_HEXBINARY.
   */
  static Class hexBinaryHandlerClass;
  /**
   * Caches SoapBase64Handler, whose only map key is SOAPENC_BASE64.
   */
  static Class soapBase64HandlerClass;

  static {
    // Only the empty map is made at class load. Entries arrive through the constructor, which is
    // why getHandler depends on at least one instance having been built first.
    xmlType2HandlerMap = new HashMap();
  }


  /**
   * Super stores javaType and xmlType, which this class later reads back as super.javaType and
   * super.xmlType. Each construction re-puts every map pair with the same Class value, so building
   * many instances leaves the shared map unchanged after the first. If a handler class cannot be
   * loaded, the NoClassDefFoundError escapes and no instance is returned.
   */
  public SimpleTypeSOAPDeserializer(Class javaType, QName xmlType, boolean isLiteral)
  {
    super(javaType, xmlType);
    // The map must be filled before beginDeserialization runs on this instance, because the
    // handler lookup there reads it.
    initializeXmlType2HandlerMap();
    // Builds this instance's primitive list; isPrimitiveType would always answer false without it.
    initializePrimitiveTypesList();
    // Set only after both tables are ready; nothing in the constructor reads it earlier.
    this._isLiteral = isLiteral;
  }


  /**
   * Tells whether the Java type given at construction is a Java primitive covered by this class.
   */
  public boolean isPrimitiveType()
  {
    // contains compares with equals, and int.class is a different Class object from Integer.class.
    // A deserializer built for Integer.class therefore returns false, while one built for
    // int.class returns true.
    return primitiveTypes.contains(super.javaType);
  }


  /**
   * Initialize the deserializer at the start of an element.
   */
  public void beginDeserialization(SOAPDeserializationContext context, Object genericInfo) {
      // genericInfo must be a SimpleTypeDeserializerInfo; any other object makes this cast throw
      // ClassCastException before a handler is created.
      SimpleTypeDeserializerInfo info = (SimpleTypeDeserializerInfo) genericInfo;
      // The handler class comes from the xmlType fixed at construction, so every element this
      // deserializer begins gets a new handler of the same class. If that type has no map entry,
      // or reflection fails, handler is null and the next line that calls a method on it throws
      // NullPointerException.
      SimpleHandler handler = getHandler(super.xmlType);
      // The guard keeps the StringBuffer message from being built at all when debug logging is
      // off.
      if (log.isDebugEnabled())
        log.debug(new StringBuffer().append("Selected handler: ").append(handler.getClass().getName()).toString());
      // Together with the six calls that follow, this copies each placement field of info into the
      // handler before the push. The handler then carries the enclosing object, property name,
      // part name, href id, message info, enclosing array handler and index recorded for this
      // element.
      handler.setEnclosingObject(info.getEnclosingObject());
      handler.setPropertyName(info.getPropertyName());
      handler.setPartName(info.getPartName());
      handler.setHrefID(info.getHrefID());
      handler.setMessageInfo(info.getMessageInfo());
      handler.setEnclosingArrayHandler(info.getEnclosingArrayHandler());
      // The index is passed through as given; this method does not check it against the enclosing
      // array handler.
      handler.setIndex(info.getIndex());
      // Registers the handler on the context through pushSOAPHandler. The method returns nothing,
      // so afterwards the context is the only route to the handler.
      context.pushSOAPHandler(handler);
  }

  /**
   * Static factory that returns a new SimpleHandler for xmlType, or null. For example,
   * XSD_UNSIGNED_SHORT maps to IntHandler, so each call returns a fresh IntHandler. An unmapped
   * QName, or any QName asked for before the first constructor call has filled the map, gives
   * null.
   */
  public static SimpleHandler getHandler(QName xmlType)
  {
    // The containsKey test lets an unmapped type return null without any reflection. Keys match by
    // QName equality, which compares namespace URI and local part.
    if (xmlType2HandlerMap.containsKey(xmlType))
    {
      // The cast holds for entries made in this class, since every put in
      // initializeXmlType2HandlerMap stores a Class.
      Class handlerClass = (Class) xmlType2HandlerMap.get(xmlType);
      try{
        // newInstance needs an accessible no-argument constructor and builds a new object each
        // call, so no handler object is shared between elements. A class that is not a
        // SimpleHandler would fail this cast with an uncaught ClassCastException.
        return (SimpleHandler) handlerClass.newInstance();
      }catch(InstantiationException e)
       {
         // Instantiation failures are printed to standard error and swallowed; the caller only
         // sees null.
         e.printStackTrace();
         return null;
       }
      catch (IllegalAccessException e)
       {
         // Access failures are treated the same way: the stack trace is printed and null is
         // returned.
         e.printStackTrace();
         return null;
       }
    }
    else
      return null;
  }

  /**
   * Adds exactly seven primitive class objects. Called once per constructor, so a freshly built
   * instance holds each of them once.
   */
  protected void initializePrimitiveTypesList()
  {
      // Primitive class literals such as int.class are used here, not wrapper classes, which is
      // what makes isPrimitiveType reject wrapper types.
      primitiveTypes.add(int.class);
      primitiveTypes.add(long.class);
      primitiveTypes.add(short.class);
      primitiveTypes.add(float.class);
      primitiveTypes.add(double.class);
      primitiveTypes.add(boolean.class);
      primitiveTypes.add(byte.class);
  }


  /**
   * Fills the static map with 88 put calls, one per supported type. Each block picks a QName
   * constant, takes the cached handler Class from its static field, and calls Class.forName only
   * when that field is still null. It then puts the pair. A ClassNotFoundException is rethrown as
   * NoClassDefFoundError, an Error, so a missing handler stops construction at that block and the
   * blocks after it never run.
   */
  protected void initializeXmlType2HandlerMap() {
      {
      // Each block takes its own local reference to the map and its own locals, so blocks do not
      // depend on one another and can be reordered or removed one at a time.
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_STRING;
        // This is the first block to need StringHandler. When stringHandlerClass is still null,
        // the class is loaded and stored here, and the thirty later string-valued entries reuse
        // the field without another forName.
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd integer type has no size limit, so it is read with BigIntegerHandler rather than
        // a fixed-width handler.
        QName xmlType = Constants.XSD_INTEGER;
        // On the first constructor call this loads BigIntegerHandler and fills the cache that the
        // eleven other integer-family entries reuse.
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd int type is 32-bit, from -2147483648 to 2147483647, matching IntHandler.
        QName xmlType = Constants.XSD_INT;
        Class handlerClass = intHandlerClass; if (handlerClass==null) { try {handlerClass = intHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.IntHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd long type is 64-bit, matching LongHandler.
        QName xmlType = Constants.XSD_LONG;
        Class handlerClass = longHandlerClass; if (handlerClass==null) { try {handlerClass = longHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.LongHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd short type runs from -32768 to 32767, matching ShortHandler.
        QName xmlType = Constants.XSD_SHORT;
        Class handlerClass = shortHandlerClass; if (handlerClass==null) { try {handlerClass = shortHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ShortHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd decimal type has arbitrary precision, so it goes to BigDecimalHandler.
        QName xmlType = Constants.XSD_DECIMAL;
        Class handlerClass = bigDecimalHandlerClass; if (handlerClass==null) { try {handlerClass = bigDecimalHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigDecimalHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd float type maps to FloatHandler.
        QName xmlType = Constants.XSD_FLOAT;
        Class handlerClass = floatHandlerClass; if (handlerClass==null) { try {handlerClass = floatHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.FloatHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd double type maps to DoubleHandler.
        QName xmlType = Constants.XSD_DOUBLE;
        Class handlerClass = doubleHandlerClass; if (handlerClass==null) { try {handlerClass = doubleHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.DoubleHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd boolean type maps to BooleanHandler.
        QName xmlType = Constants.XSD_BOOLEAN;
        Class handlerClass = booleanHandlerClass; if (handlerClass==null) { try {handlerClass = booleanHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BooleanHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd byte type runs from -128 to 127, matching ByteHandler.
        QName xmlType = Constants.XSD_BYTE;
        Class handlerClass = byteHandlerClass; if (handlerClass==null) { try {handlerClass = byteHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ByteHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // unsignedInt runs from 0 to 4294967295, above int's maximum of 2147483647, so it is read
        // with LongHandler.
        QName xmlType = Constants.XSD_UNSIGNED_INT;
        // longHandlerClass was already set by the XSD_LONG block earlier in this method, so this
        // line normally skips forName.
        Class handlerClass = longHandlerClass; if (handlerClass==null) { try {handlerClass = longHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.LongHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // unsignedShort runs from 0 to 65535, but short stops at 32767, so the next wider handler,
        // IntHandler, is used.
        QName xmlType = Constants.XSD_UNSIGNED_SHORT;
        Class handlerClass = intHandlerClass; if (handlerClass==null) { try {handlerClass = intHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.IntHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // unsignedByte runs from 0 to 255, but byte stops at 127, so ShortHandler is used.
        QName xmlType = Constants.XSD_UNSIGNED_BYTE;
        Class handlerClass = shortHandlerClass; if (handlerClass==null) { try {handlerClass = shortHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ShortHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd QName type gets its own QNameHandler.
        QName xmlType = Constants.XSD_QNAME;
        Class handlerClass = qNameHandlerClass; if (handlerClass==null) { try {handlerClass = qNameHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.QNameHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // dateTime, date and time all share CalendarHandler. This first block loads it, and the
        // later five calendar entries find the field already set.
        QName xmlType = Constants.XSD_DATETIME;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // Like dateTime, the xsd date type is parsed by CalendarHandler.
        QName xmlType = Constants.XSD_DATE;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd time type also uses CalendarHandler.
        QName xmlType = Constants.XSD_TIME;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd anyURI type maps to URIHandler.
        QName xmlType = Constants.XSD_ANYURI;
        Class handlerClass = uriHandlerClass; if (handlerClass==null) { try {handlerClass = uriHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.URIHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd base64Binary type maps to Base64BinaryHandler.
        QName xmlType = Constants.XSD_BASE64BINARY;
        Class handlerClass = base64BinaryHandlerClass; if (handlerClass==null) { try {handlerClass = base64BinaryHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.Base64BinaryHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd hexBinary type maps to HexBinaryHandler.
        QName xmlType = Constants.XSD_HEXBINARY;
        Class handlerClass = hexBinaryHandlerClass; if (handlerClass==null) { try {handlerClass = hexBinaryHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.HexBinaryHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The xsd anySimpleType has no fixed lexical form, so its content is kept as text with
        // StringHandler.
        QName xmlType = Constants.XSD_ANYSIMPLETYPE;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The XSD_1999_ entries repeat the unprefixed mapping one for one, so both sets of QNames
        // resolve to the same handler classes. When adding a type to one set, add it to the other
        // to keep them in step.
        QName xmlType = Constants.XSD_1999_STRING;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_INTEGER also goes to BigIntegerHandler, matching XSD_INTEGER.
        QName xmlType = Constants.XSD_1999_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_INT maps to IntHandler, like XSD_INT.
        QName xmlType = Constants.XSD_1999_INT;
        Class handlerClass = intHandlerClass; if (handlerClass==null) { try {handlerClass = intHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.IntHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_LONG maps to LongHandler, like XSD_LONG.
        QName xmlType = Constants.XSD_1999_LONG;
        Class handlerClass = longHandlerClass; if (handlerClass==null) { try {handlerClass = longHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.LongHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_SHORT maps to ShortHandler, like XSD_SHORT.
        QName xmlType = Constants.XSD_1999_SHORT;
        Class handlerClass = shortHandlerClass; if (handlerClass==null) { try {handlerClass = shortHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ShortHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_DECIMAL maps to BigDecimalHandler.
        QName xmlType = Constants.XSD_1999_DECIMAL;
        Class handlerClass = bigDecimalHandlerClass; if (handlerClass==null) { try {handlerClass = bigDecimalHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigDecimalHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_FLOAT maps to FloatHandler.
        QName xmlType = Constants.XSD_1999_FLOAT;
        Class handlerClass = floatHandlerClass; if (handlerClass==null) { try {handlerClass = floatHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.FloatHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_DOUBLE maps to DoubleHandler.
        QName xmlType = Constants.XSD_1999_DOUBLE;
        Class handlerClass = doubleHandlerClass; if (handlerClass==null) { try {handlerClass = doubleHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.DoubleHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_BOOLEAN maps to BooleanHandler.
        QName xmlType = Constants.XSD_1999_BOOLEAN;
        Class handlerClass = booleanHandlerClass; if (handlerClass==null) { try {handlerClass = booleanHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BooleanHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_BYTE maps to ByteHandler.
        QName xmlType = Constants.XSD_1999_BYTE;
        Class handlerClass = byteHandlerClass; if (handlerClass==null) { try {handlerClass = byteHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ByteHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // This uses the same widening as XSD_UNSIGNED_INT: values up to 4294967295 need
        // LongHandler.
        QName xmlType = Constants.XSD_1999_UNSIGNED_INT;
        Class handlerClass = longHandlerClass; if (handlerClass==null) { try {handlerClass = longHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.LongHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // This uses the same widening as XSD_UNSIGNED_SHORT: values up to 65535 need IntHandler.
        QName xmlType = Constants.XSD_1999_UNSIGNED_SHORT;
        Class handlerClass = intHandlerClass; if (handlerClass==null) { try {handlerClass = intHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.IntHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // This uses the same widening as XSD_UNSIGNED_BYTE: values up to 255 need ShortHandler.
        QName xmlType = Constants.XSD_1999_UNSIGNED_BYTE;
        Class handlerClass = shortHandlerClass; if (handlerClass==null) { try {handlerClass = shortHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ShortHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_QNAME maps to QNameHandler.
        QName xmlType = Constants.XSD_1999_QNAME;
        Class handlerClass = qNameHandlerClass; if (handlerClass==null) { try {handlerClass = qNameHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.QNameHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The three XSD_1999_ calendar types reuse the CalendarHandler Class cached earlier in
        // this method.
        QName xmlType = Constants.XSD_1999_DATETIME;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_DATE;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_TIME;
        Class handlerClass = calendarHandlerClass; if (handlerClass==null) { try {handlerClass = calendarHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.CalendarHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_ANYURI maps to URIHandler.
        QName xmlType = Constants.XSD_1999_ANYURI;
        Class handlerClass = uriHandlerClass; if (handlerClass==null) { try {handlerClass = uriHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.URIHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_BASE64BINARY maps to Base64BinaryHandler, not to the SOAPENC_BASE64 handler.
        QName xmlType = Constants.XSD_1999_BASE64BINARY;
        Class handlerClass = base64BinaryHandlerClass; if (handlerClass==null) { try {handlerClass = base64BinaryHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.Base64BinaryHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_HEXBINARY maps to HexBinaryHandler.
        QName xmlType = Constants.XSD_1999_HEXBINARY;
        Class handlerClass = hexBinaryHandlerClass; if (handlerClass==null) { try {handlerClass = hexBinaryHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.HexBinaryHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // XSD_1999_ANYSIMPLETYPE is kept as text, like its unprefixed twin.
        QName xmlType = Constants.XSD_1999_ANYSIMPLETYPE;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // duration has no dedicated handler in this map, so the element's content is delivered
        // through StringHandler.
        QName xmlType = Constants.XSD_DURATION;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // gYearMonth, gYear, gMonthDay, gDay and gMonth likewise go to StringHandler rather than
        // CalendarHandler, unlike date, time and dateTime.
        QName xmlType = Constants.XSD_G_YEAR_MONTH;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_G_YEAR;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_G_MONTH_DAY;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_G_DAY;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_G_MONTH;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // normalizedString and the types after it (token, language, Name, NCName, ID and NMTOKEN)
        // are all string-valued, so StringHandler serves every one of them.
        QName xmlType = Constants.XSD_NORMALIZED_STRING;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_TOKEN;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_LANGUAGE;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_NAME;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_NCNAME;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_ID;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_NMTOKEN;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // nonPositiveInteger, negativeInteger, nonNegativeInteger and positiveInteger have no size
        // limit, like integer, so all four use BigIntegerHandler.
        QName xmlType = Constants.XSD_NONPOSITIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_NEGATIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_NONNEGATIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // unsignedLong reaches 18446744073709551615, past long's maximum of 9223372036854775807,
        // so no fixed-width handler fits and BigIntegerHandler is used.
        QName xmlType = Constants.XSD_UNSIGNED_LONG;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_POSITIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The XSD_1999_ duration and g-date types mirror their unprefixed mapping to
        // StringHandler.
        QName xmlType = Constants.XSD_1999_DURATION;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_G_YEAR_MONTH;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_G_YEAR;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_G_MONTH_DAY;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_G_DAY;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_G_MONTH;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The XSD_1999_ string-derived types mirror the unprefixed ones and all go to
        // StringHandler.
        QName xmlType = Constants.XSD_1999_NORMALIZED_STRING;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_TOKEN;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_LANGUAGE;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_NAME;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_NCNAME;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_ID;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_NMTOKEN;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The XSD_1999_ integer subtypes mirror the unprefixed ones and all go to
        // BigIntegerHandler.
        QName xmlType = Constants.XSD_1999_NONPOSITIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_NEGATIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_NONNEGATIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // For the same range reason as XSD_UNSIGNED_LONG, values above the long maximum need
        // BigIntegerHandler.
        QName xmlType = Constants.XSD_1999_UNSIGNED_LONG;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        QName xmlType = Constants.XSD_1999_POSITIVE_INTEGER;
        Class handlerClass = bigIntegerHandlerClass; if (handlerClass==null) { try {handlerClass = bigIntegerHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigIntegerHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // The SOAPENC_ entries reuse the handlers of the matching xsd types, so a SOAPENC_STRING
        // value is parsed exactly like an xsd string.
        QName xmlType = Constants.SOAPENC_STRING;
        Class handlerClass = stringHandlerClass; if (handlerClass==null) { try {handlerClass = stringHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.StringHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_BOOLEAN shares BooleanHandler with the xsd boolean entries.
        QName xmlType = Constants.SOAPENC_BOOLEAN;
        Class handlerClass = booleanHandlerClass; if (handlerClass==null) { try {handlerClass = booleanHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BooleanHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_FLOAT shares FloatHandler.
        QName xmlType = Constants.SOAPENC_FLOAT;
        Class handlerClass = floatHandlerClass; if (handlerClass==null) { try {handlerClass = floatHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.FloatHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_DOUBLE shares DoubleHandler.
        QName xmlType = Constants.SOAPENC_DOUBLE;
        Class handlerClass = doubleHandlerClass; if (handlerClass==null) { try {handlerClass = doubleHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.DoubleHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_DECIMAL shares BigDecimalHandler.
        QName xmlType = Constants.SOAPENC_DECIMAL;
        Class handlerClass = bigDecimalHandlerClass; if (handlerClass==null) { try {handlerClass = bigDecimalHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.BigDecimalHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_LONG shares LongHandler.
        QName xmlType = Constants.SOAPENC_LONG;
        Class handlerClass = longHandlerClass; if (handlerClass==null) { try {handlerClass = longHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.LongHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_INT shares IntHandler.
        QName xmlType = Constants.SOAPENC_INT;
        Class handlerClass = intHandlerClass; if (handlerClass==null) { try {handlerClass = intHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.IntHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_SHORT shares ShortHandler.
        QName xmlType = Constants.SOAPENC_SHORT;
        Class handlerClass = shortHandlerClass; if (handlerClass==null) { try {handlerClass = shortHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ShortHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_BYTE shares ByteHandler.
        QName xmlType = Constants.SOAPENC_BYTE;
        Class handlerClass = byteHandlerClass; if (handlerClass==null) { try {handlerClass = byteHandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.ByteHandler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
      {
      Map handlerMap = xmlType2HandlerMap;
        // SOAPENC_BASE64 is the one key mapped to SoapBase64Handler rather than
        // Base64BinaryHandler.
        QName xmlType = Constants.SOAPENC_BASE64;
        // soapBase64HandlerClass is set only here, and this is the last block the constructor
        // runs. If SoapBase64Handler cannot be loaded, the field stays null and the error recurs
        // on every later construction, even though all other entries were already put.
        Class handlerClass = soapBase64HandlerClass; if (handlerClass==null) { try {handlerClass = soapBase64HandlerClass = Class.forName("com.obnefen.jaxrpc.encoding.deserialization.handlers.simple.SoapBase64Handler");} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }}
        handlerMap.put(xmlType, handlerClass);
      }
  }
}
