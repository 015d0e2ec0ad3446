/*
 * Looks up the SimpleTypeDelegate registered for a value, keyed either by its exact Java class or
 * by its XML type name. A single lazily created instance builds both lookup tables once, through
 * init() called from the private constructor. getTypeDelegate then checks the Java-class table
 * before the XML-type table, and returns null when neither matches.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.encoding.typedelegates.Base64BinaryTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.BigDecimalTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.BigIntegerTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.DateAndCalendarTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.HexBinaryTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveBooleanTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveByteTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveDoubleTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveFloatTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveIntTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveLongTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.PrimitiveShortTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.QNameTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.SoapBase64TypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.SoapDecimalTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.StringTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.URITypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperBooleanTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperByteTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperDoubleTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperFloatTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperIntTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperLongTypeDelegate;
import com.obnefen.jaxrpc.encoding.typedelegates.WrapperShortTypeDelegate;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class JavaTypeAndSimpleTypeDelegateMapper
{
  private static final Category log =
      Category.getInstance(JavaTypeAndSimpleTypeDelegateMapper.class);

  /**
   * Keys are compared by Class equality, so a subclass of a registered class finds no entry here;
   * for example, an ArrayList does not match the Object.class entry.
   */
  protected Map javaType2Delegate; // Class->SimpleTypeDelegate

  protected Map xmlType2Delegate; // QName->SimpleTypeDelegate

  /**
   * Stays null until the first getInstance call and afterwards holds the only instance that call
   * created.
   */
  private static JavaTypeAndSimpleTypeDelegateMapper instance = null;

  private JavaTypeAndSimpleTypeDelegateMapper()
  {
    init();
  }

  /**
   * Synchronized so that two threads making the first call cannot each build an instance with its
   * own pair of tables.
   */
  public static synchronized JavaTypeAndSimpleTypeDelegateMapper getInstance()
  {
    if(instance == null)
    {
      instance = new JavaTypeAndSimpleTypeDelegateMapper();
    }

    return instance;
  }

  /**
   * Either argument may be null; HashMap accepts a null key in containsKey, so a null javaType
   * simply falls through to the XML-type lookup.
   */
  public SimpleTypeDelegate getTypeDelegate(Class javaType, QName xmlType)
  {
    SimpleTypeDelegate type = null;

    // The Java class wins when both tables match, so String.class with Constants.XSD_HEXBINARY
    // yields the StringTypeDelegate, not the hex delegate.
    if(javaType2Delegate.containsKey(javaType))
    {
      type = (SimpleTypeDelegate) javaType2Delegate.get(javaType);
    }
    else if(xmlType2Delegate.containsKey(xmlType))
    {
      // Reached only when the class has no entry, for example byte[].class with
      // Constants.XSD_BASE64BINARY, which yields the Base64BinaryTypeDelegate.
      type = (SimpleTypeDelegate) xmlType2Delegate.get(xmlType);
    }
    else
    {
      // The guard skips building the message string when debug logging is off.
      if(log.isDebugEnabled())
      {
        // The check is needed because javaType.getName() on a null class would throw
        // NullPointerException inside the logging branch.
        if(javaType != null)
        {
          log.debug("Could not find type delegate for: " + javaType.getName() + " & " +
              xmlType);
        }
        else
        {
          log.debug("Could not find type delegate for: null & " + xmlType);
        }
      }
    }

    // Null means no delegate is registered for either key, and callers must handle that case.
    return type;
  }

  protected void init()
  {
    // Both maps are replaced rather than cleared, so calling init again drops any entries added
    // since the last call.
    javaType2Delegate = new HashMap();
    xmlType2Delegate = new HashMap();

    javaType2Delegate.put(String.class, StringTypeDelegate.getInstance());
    // ObjectTypeDelegate is in this package, so it needs no import.
    javaType2Delegate.put(Object.class, ObjectTypeDelegate.getInstance());

    javaType2Delegate.put(java.math.BigInteger.class,
        BigIntegerTypeDelegate.getInstance());
    javaType2Delegate.put(java.math.BigDecimal.class,
        BigDecimalTypeDelegate.getInstance());

    javaType2Delegate.put(java.util.Calendar.class, DateAndCalendarTypeDelegate
        .getInstance());
    javaType2Delegate.put(java.util.GregorianCalendar.class,
        DateAndCalendarTypeDelegate.getInstance());
    javaType2Delegate.put(java.util.Date.class, DateAndCalendarTypeDelegate.getInstance());

    javaType2Delegate.put(QName.class, QNameTypeDelegate.getInstance());
    javaType2Delegate.put(java.net.URI.class, URITypeDelegate.getInstance());

    // The TYPE constants are the primitive Class objects such as int.class, distinct keys from the
    // wrapper classes below.
    javaType2Delegate.put(Boolean.TYPE, PrimitiveBooleanTypeDelegate.getInstance());
    javaType2Delegate.put(Byte.TYPE, PrimitiveByteTypeDelegate.getInstance());
    javaType2Delegate.put(Short.TYPE, PrimitiveShortTypeDelegate.getInstance());
    javaType2Delegate.put(Integer.TYPE, PrimitiveIntTypeDelegate.getInstance());
    javaType2Delegate.put(Long.TYPE, PrimitiveLongTypeDelegate.getInstance());
    javaType2Delegate.put(Float.TYPE, PrimitiveFloatTypeDelegate.getInstance());
    javaType2Delegate.put(Double.TYPE, PrimitiveDoubleTypeDelegate.getInstance());

    // HashMap.put replaces an existing value, so each of these seven entries is overwritten by the
    // wrapper delegate put for the same class further down.
    javaType2Delegate.put(Boolean.class, PrimitiveBooleanTypeDelegate.getInstance());
    javaType2Delegate.put(Byte.class, PrimitiveByteTypeDelegate.getInstance());
    javaType2Delegate.put(Short.class, PrimitiveShortTypeDelegate.getInstance());
    javaType2Delegate.put(Integer.class, PrimitiveIntTypeDelegate.getInstance());
    javaType2Delegate.put(Long.class, PrimitiveLongTypeDelegate.getInstance());
    javaType2Delegate.put(Float.class, PrimitiveFloatTypeDelegate.getInstance());
    javaType2Delegate.put(Double.class, PrimitiveDoubleTypeDelegate.getInstance());

    // the wrapper classes end up with the wrapper delegates
    javaType2Delegate.put(Boolean.class,
        WrapperBooleanTypeDelegate.getInstance());
    javaType2Delegate.put(Byte.class,
        WrapperByteTypeDelegate.getInstance());
    javaType2Delegate.put(Short.class,
        WrapperShortTypeDelegate.getInstance());
    javaType2Delegate.put(Integer.class,
        WrapperIntTypeDelegate.getInstance());
    javaType2Delegate.put(Long.class,
        WrapperLongTypeDelegate.getInstance());
    javaType2Delegate.put(Float.class,
        WrapperFloatTypeDelegate.getInstance());
    javaType2Delegate.put(Double.class,
        WrapperDoubleTypeDelegate.getInstance());

    // These entries are consulted only when the Java class has no entry in the first table.
    xmlType2Delegate.put(Constants.XSD_BASE64BINARY, Base64BinaryTypeDelegate.getInstance());
    xmlType2Delegate.put(Constants.SOAPENC_BASE64, SoapBase64TypeDelegate.getInstance());
    xmlType2Delegate.put(Constants.XSD_HEXBINARY, HexBinaryTypeDelegate.getInstance());
    xmlType2Delegate.put(Constants.XSD_HEXBINARY, HexBinaryTypeDelegate.getInstance());
    xmlType2Delegate.put(Constants.SOAPENC_DECIMAL, SoapDecimalTypeDelegate.getInstance());
  }
}
