/*
 * Builds a SOAP 1.1 type mapping that pairs Java classes with XML type names. Each pair gets a
 * serializer factory and a deserializer factory, each holding one variant for encoded use and one
 * for literal use. The constructor stores the type repository and declares the SOAP 1.1 encoding
 * style as the only supported encoding. It then registers a fixed table of built-in types and
 * walks the repository's complex types. The built-in table covers strings, numbers, dates,
 * qualified names, URIs, binary data and arrays of these under the current XSD, 1999 XSD and
 * SOAP-ENC names, and its Class objects are cached in static fields shared by every instance.
 */
package com.obnefen.jaxrpc.encoding.typemapping;

import com.obnefen.jaxrpc.Constants;
import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.encoding.deserialization.ArrayTypeSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.JavaBeanSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializerFactory;
import com.obnefen.jaxrpc.encoding.deserialization.SimpleTypeSOAPDeserializer;
import com.obnefen.jaxrpc.encoding.serialization.ArrayTypeEncodedSOAPSerializer;
import com.obnefen.jaxrpc.encoding.serialization.ArrayTypeLiteralSOAPSerializer;
import com.obnefen.jaxrpc.encoding.serialization.ExceptionEncodedSerializer;
import com.obnefen.jaxrpc.encoding.serialization.ExceptionLiteralSerializer;
import com.obnefen.jaxrpc.encoding.serialization.JavaBeanEncodedSOAPSerializer;
import com.obnefen.jaxrpc.encoding.serialization.JavaBeanLiteralSOAPSerializer;
import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializerFactory;
import com.obnefen.jaxrpc.encoding.serialization.SimpleTypeSOAPSerializer;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.soap.SOAP11EncodingConstants;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.ExceptionClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Storage and lookup come from register and getSerializer inherited from BaseSOAPTypeMapping. This
 * subclass decides which serializer and deserializer objects go into each factory, and which Java
 * class and XML name each pair is filed under.
 */
public class SOAP11TypeMapping extends BaseSOAPTypeMapping {
  /**
   * Log4j category used only for the warning about complex types that cannot be mapped. Because it
   * is final, it must be assigned exactly once, which is why each branch of the static block sets
   * it.
   */
  private static final Category log;

  /**
   * Holds this class's own Class object so the static block can name the logger after it.
   */
  static Class selfRef = null;
  /**
   * Each of these fields caches the Class for one type once Class.forName has found it, and null
   * means not yet resolved. They are static, so values filled while building one instance are
   * reused by every later instance.
   */
  static Class byteArrayRef = null;
  static Class bigDecimalRef = null;
  static Class stringRef = null;
  static Class bigIntegerRef = null;
  static Class calendarRef = null;
  static Class gregorianCalendarRef = null;
  static Class dateRef = null;
  static Class qNameRef = null;
  static Class uriRef = null;
  /**
   * Array classes are resolved from JVM descriptor names, which for an object array are [L, the
   * class name, then a semicolon.
   */
  static Class stringArrayRef = null;
  static Class bigIntegerArrayRef = null;
  static Class bigDecimalArrayRef = null;
  static Class calendarArrayRef = null;
  static Class gregorianCalendarArrayRef = null;
  static Class dateArrayRef = null;
  static Class qNameArrayRef = null;
  static Class uriArrayRef = null;
  static Class classRef18 = null;
  static Class classRef19 = null;
  static Class classRef20 = null;
  static Class classRef21 = null;
  static Class classRef22 = null;
  static Class classRef23 = null;
  static Class classRef24 = null;
  /**
   * Wrapper classes such as Boolean are cached separately from the primitive Boolean.TYPE, which
   * is a constant and needs no lookup.
   */
  static Class booleanRef = null;
  static Class byteRef = null;
  static Class shortRef = null;
  static Class integerRef = null;
  static Class longRef = null;
  static Class floatRef = null;
  static Class doubleRef = null;
  /**
   * Primitive array classes such as boolean[] are distinct Class objects from the wrapper arrays
   * below, so each kind gets its own cache field and its own registration.
   */
  static Class booleanArrayRef = null;
  static Class shortArrayRef = null;
  static Class intArrayRef = null;
  static Class longArrayRef = null;
  static Class floatArrayRef = null;
  static Class doubleArrayRef = null;
  /**
   * Arrays of wrapper objects such as Boolean[] are filed under the same XML array names as the
   * primitive arrays above.
   */
  static Class booleanObjArrayRef = null;
  static Class byteObjArrayRef = null;
  static Class shortObjArrayRef = null;
  static Class integerArrayRef = null;
  static Class longObjArrayRef = null;
  static Class floatObjArrayRef = null;
  static Class doubleObjArrayRef = null;

  static  {
    Class clazz;
    // Runs once when the class is initialised and resolves this class by its own name. A
    // ClassNotFoundException is rethrown as an error because a static initialiser cannot throw a
    // checked exception.
    if(selfRef == null) {
      try  {
        clazz = Class.forName("com.obnefen.jaxrpc.encoding.typemapping.SOAP11TypeMapping");
      } catch(ClassNotFoundException exn)  {
        // The NoClassDefFoundError carries only the message of the failed lookup, not the
        // exception itself as a cause.
        throw new NoClassDefFoundError(exn.getMessage());
      }

      selfRef = clazz;
      // The category takes the fully qualified class name, so log4j configuration keyed on this
      // package or class controls whether the registerComplexTypes warning appears.
      log = Category.getInstance(clazz.getName());
    } else  {
      log = Category.getInstance(selfRef.getName());
    }
  }

  /**
   * Registers one Java array class under one XML array name. A single ArrayTypeSOAPDeserializer
   * instance serves both the encoded slot (false) and the literal slot (true), while serialization
   * gets separate encoded and literal classes.
   */
  protected void registerArrayType(Class javaType, QName xmlType) {
    // Fresh factories on every call keep each registration's serializers apart, so no factory is
    // shared between two types here.
    SOAPSerializerFactory sf = new SOAPSerializerFactory();
    SOAPDeserializerFactory dsf = new SOAPDeserializerFactory();
    ArrayTypeSOAPDeserializer deserializer = new ArrayTypeSOAPDeserializer(javaType, xmlType);
    // Unlike the other register methods, register is called here before the factories are filled.
    // This order relies on register holding on to these same factory objects rather than reading
    // their contents at once.
    this.register(javaType, xmlType, sf, dsf);
    // The same deserializer object fills both the encoded and literal slots, so it has to handle
    // either style on its own.
    dsf.addDeserializer(deserializer, false);
    dsf.addDeserializer(deserializer, true);
    sf.addSerializer(new ArrayTypeEncodedSOAPSerializer(javaType, xmlType), false);
    sf.addSerializer(new ArrayTypeLiteralSOAPSerializer(javaType, xmlType), true);
  }

  /**
   * Files a bean class under its XML name with an encoded and a literal bean serializer. Each flag
   * value gets its own JavaBeanSOAPDeserializer instance.
   */
  protected void registerJavaBeanType(Class javaType, QName xmlType) {
    SOAPSerializerFactory sf = new SOAPSerializerFactory();
    SOAPDeserializerFactory dsf = new SOAPDeserializerFactory();
    // All serializers and deserializers are in place before register is called, unlike in
    // registerArrayType.
    sf.addSerializer(new JavaBeanEncodedSOAPSerializer(javaType, xmlType), false);
    sf.addSerializer(new JavaBeanLiteralSOAPSerializer(javaType, xmlType), true);
    dsf.addDeserializer(new JavaBeanSOAPDeserializer(javaType, xmlType), false);
    dsf.addDeserializer(new JavaBeanSOAPDeserializer(javaType, xmlType), true);
    this.register(javaType, xmlType, sf, dsf);
    // The class of the NullValue singleton is registered under the same XML name with the same
    // factories, so a NullValue standing in for a bean can be looked up through this XML type.
    // Since both bean and exception registrations do this, NullValue's class ends up filed under
    // many XML names.
    this.register(NullValue.getInstance().getClass(), xmlType, sf, dsf);
  }

  /**
   * Gives an exception class an encoded and a literal serializer but adds nothing to the
   * deserializer factory, so this registration carries an empty deserializer factory.
   */
  protected void registerExceptionType(Class javaType, QName xmlType) {
    SOAPSerializerFactory sf = new SOAPSerializerFactory();
    SOAPDeserializerFactory dsf = new SOAPDeserializerFactory();
    ExceptionLiteralSerializer literalSerializer = new ExceptionLiteralSerializer(javaType, xmlType);
    ExceptionEncodedSerializer encodedSerializer = new ExceptionEncodedSerializer(javaType, xmlType);
    // The encoded serializer goes in the false slot and the literal one in the true slot, matching
    // the flag convention of the other register methods.
    sf.addSerializer(encodedSerializer, false);
    sf.addSerializer(literalSerializer, true);
    this.register(javaType, xmlType, sf, dsf);
    // As with beans, the NullValue class shares these factories under the exception's XML name.
    this.register(NullValue.getInstance().getClass(), xmlType, sf, dsf);
  }

  /**
   * Each of the four objects gets a constructor flag equal to the slot it is added under, false
   * for encoded and true for literal. For example, Integer with XSD_INT yields two serializers and
   * two deserializers, all bound to Integer and XSD_INT.
   */
  protected void registerSimpleType(Class javaType, QName xmlType) {
    SOAPSerializerFactory sf = new SOAPSerializerFactory();
    SOAPDeserializerFactory dsf = new SOAPDeserializerFactory();
    sf.addSerializer(new SimpleTypeSOAPSerializer(javaType, xmlType, false), false);
    sf.addSerializer(new SimpleTypeSOAPSerializer(javaType, xmlType, true), true);
    // Deserializers mirror the serializers: the false instance goes in the encoded slot and the
    // true instance in the literal slot.
    dsf.addDeserializer(new SimpleTypeSOAPDeserializer(javaType, xmlType, false), false);
    dsf.addDeserializer(new SimpleTypeSOAPDeserializer(javaType, xmlType, true), true);
    this.register(javaType, xmlType, sf, dsf);
  }

  /**
   * The repository must be set before registerComplexTypes runs, because that method reads it. A
   * null repository would throw NullPointerException there, after all built-in types are already
   * registered.
   */
  public SOAP11TypeMapping(TypeRepository typeRepository) {
    super.typeRepository = typeRepository;
    // setSupportedEncodings receives a one-element array, so this mapping declares no encoding
    // style other than SOAP 1.1.
    this.setSupportedEncodings(new String[] { SOAP11EncodingConstants.encodingStyleURI });
    // Built-ins go first so the fallback check in registerComplexTypes can find a repository type
    // that matches one of them and stay quiet instead of warning.
    this.registerSimpleTypes();
    this.registerComplexTypes();
  }

  /**
   * Walks every name the repository lists as complex, fetches its Type and chooses a registration
   * by the Type's runtime class. Visiting order follows the Set's iterator.
   */
  protected void registerComplexTypes() {
    // Each complex type name is a QName key into the same repository, and getType below fetches
    // the Type for it.
    Set complexTypeNames = super.typeRepository.getComplexTypeNames();
    Iterator iter = complexTypeNames.iterator();

    while(iter.hasNext())  {
      // The cast assumes the set holds QName objects; any other element would throw
      // ClassCastException here.
      QName qname = (QName) iter.next();
      // The Type's getClassType and getXmlType give the Java class and XML name passed on to the
      // register methods.
      Type complexType = super.typeRepository.getType(qname);
      // The tests run in this order, so a Type that is an instance of several of these classes is
      // handled by the first test that matches. For instance, one that is both an ExceptionClass
      // and a JavaBeanClass is registered as an exception.
      if(complexType instanceof ArrayType) {
        this.registerArrayType(complexType.getClassType(), complexType.getXmlType());
      } else if(complexType instanceof ExceptionClass) {
        this.registerExceptionType(complexType.getClassType(), complexType.getXmlType());
      } else if(complexType instanceof JavaBeanClass) {
        this.registerJavaBeanType(complexType.getClassType(), complexType.getXmlType());
      } else  {
        // Any other kind of Type registers nothing. It is reported only when no serializer is
        // already known for its class and XML name, so a type the built-in table already maps
        // passes without a warning.
        QName xmlType = complexType.getXmlType();
        Class clazz = complexType.getClassType();
        if(this.getSerializer(clazz, xmlType) == null) {
          // The message names the Type implementation class, not the Java class being mapped.
          log.warn("Unknown complex type: " + complexType.getClass().getName() + " - cannot create TypeMapping for it");
        }
      }
    }
  }

  /** Class objects are looked up lazily and cached in the static fields. */
  protected void registerSimpleTypes() {
    // Every block below has the same shape: if the static field is null, resolve the class, cache
    // it and register it; otherwise register the cached value. clazz only carries a freshly
    // resolved Class from the try block to that registration.
    Class clazz;
    // Trace for a first instance: byteArrayRef is null here, so byte[] is resolved, cached and
    // filed as base64Binary. At the next check it is set, so the else branch files the cached
    // class as SOAP-ENC base64. byte[] is registered as a simple type, so it is handled as one
    // binary text value.
    if(byteArrayRef == null) {
      try  {
        // [B is the JVM descriptor for byte[]. Class.forName accepts array descriptors and returns
        // the array class.
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      // Caching before registering means every later block in this method, and every later
      // instance, skips the lookup for byte[].
      byteArrayRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_BASE64BINARY);
    } else  {
      this.registerSimpleType(byteArrayRef, Constants.XSD_BASE64BINARY);
    }

    if(byteArrayRef == null) {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_BASE64);
    } else  {
      this.registerSimpleType(byteArrayRef, Constants.SOAPENC_BASE64);
    }

    // hexBinary maps to the same byte[] class as base64Binary. When one Java class carries several
    // XML names, the name used for outgoing values depends on how register keeps repeated classes,
    // so reordering these blocks may change output.
    if(byteArrayRef == null) {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_HEXBINARY);
    } else  {
      this.registerSimpleType(byteArrayRef, Constants.XSD_HEXBINARY);
    }

    // BigDecimal is filed under the SOAP-ENC decimal name here, and again below under the current
    // and 1999 XSD decimal names.
    if(bigDecimalRef == null) {
      try  {
        clazz = Class.forName("java.math.BigDecimal");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigDecimalRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_DECIMAL);
    } else  {
      this.registerSimpleType(bigDecimalRef, Constants.SOAPENC_DECIMAL);
    }

    // The XSD_1999 names give the same classes a mapping under the older XML Schema namespace, so
    // an incoming type name from either namespace has an entry.
    if(byteArrayRef == null) {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_BASE64BINARY);
    } else  {
      this.registerSimpleType(byteArrayRef, Constants.XSD_1999_BASE64BINARY);
    }

    if(byteArrayRef == null)  {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_HEXBINARY);
    } else  {
      this.registerSimpleType(byteArrayRef, Constants.XSD_1999_HEXBINARY);
    }

    // String is registered under the XSD string name here, under the 1999 name further down and
    // under the SOAP-ENC name near the end.
    if(stringRef == null) {
      try  {
        clazz = Class.forName("java.lang.String");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_STRING);
    } else  {
      this.registerSimpleType(stringRef, Constants.XSD_STRING);
    }

    // BigInteger, not Integer or Long, is the Java side of XSD integer, whose value range is
    // unbounded.
    if(bigIntegerRef == null) {
      try  {
        clazz = Class.forName("java.math.BigInteger");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigIntegerRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_INTEGER);
    } else  {
      this.registerSimpleType(bigIntegerRef, Constants.XSD_INTEGER);
    }

    if(bigDecimalRef == null) {
      try  {
        clazz = Class.forName("java.math.BigDecimal");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigDecimalRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_DECIMAL);
    } else  {
      this.registerSimpleType(bigDecimalRef, Constants.XSD_DECIMAL);
    }

    // Calendar, GregorianCalendar and Date all map to the same dateTime name. Reading a dateTime
    // value therefore has three candidate classes, and the choice among them rests on register and
    // the lookup in the base class.
    if(calendarRef == null) {
      try  {
        clazz = Class.forName("java.util.Calendar");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      calendarRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_DATETIME);
    } else  {
      this.registerSimpleType(calendarRef, Constants.XSD_DATETIME);
    }

    // GregorianCalendar is a subclass of Calendar but gets its own entry, so a GregorianCalendar
    // value does not depend on the Calendar registration.
    if(gregorianCalendarRef == null) {
      try  {
        clazz = Class.forName("java.util.GregorianCalendar");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      gregorianCalendarRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_DATETIME);
    } else  {
      this.registerSimpleType(gregorianCalendarRef, Constants.XSD_DATETIME);
    }

    if(dateRef == null) {
      try  {
        clazz = Class.forName("java.util.Date");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      dateRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_DATETIME);
    } else  {
      this.registerSimpleType(dateRef, Constants.XSD_DATETIME);
    }

    // The JAXP QName class maps directly to the schema QName type.
    if(qNameRef == null) {
      try  {
        clazz = Class.forName("javax.xml.namespace.QName");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      qNameRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_QNAME);
    } else  {
      this.registerSimpleType(qNameRef, Constants.XSD_QNAME);
    }

    // An absent java.net.URI would surface as NoClassDefFoundError from this constructor, as with
    // the other lookups.
    if(uriRef == null) {
      try  {
        clazz = Class.forName("java.net.URI");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      uriRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_ANYURI);
    } else  {
      this.registerSimpleType(uriRef, Constants.XSD_ANYURI);
    }

    // The same scalar classes now repeat under the 1999 XSD names. All of them were cached in the
    // blocks above, so on a first instance none of these checks calls Class.forName.
    if(stringRef == null) {
      try  {
        clazz = Class.forName("java.lang.String");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_STRING);
    } else  {
      this.registerSimpleType(stringRef, Constants.XSD_1999_STRING);
    }

    if(bigIntegerRef == null)  {
      try  {
        clazz = Class.forName("java.math.BigInteger");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigIntegerRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_INTEGER);
    } else  {
      this.registerSimpleType(bigIntegerRef, Constants.XSD_1999_INTEGER);
    }

    if(bigDecimalRef == null)  {
      try  {
        clazz = Class.forName("java.math.BigDecimal");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigDecimalRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_DECIMAL);
    } else  {
      this.registerSimpleType(bigDecimalRef, Constants.XSD_1999_DECIMAL);
    }

    if(calendarRef == null)  {
      try  {
        clazz = Class.forName("java.util.Calendar");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      calendarRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_DATETIME);
    } else  {
      this.registerSimpleType(calendarRef, Constants.XSD_1999_DATETIME);
    }

    if(gregorianCalendarRef == null)  {
      try  {
        clazz = Class.forName("java.util.GregorianCalendar");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      gregorianCalendarRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_DATETIME);
    } else  {
      this.registerSimpleType(gregorianCalendarRef, Constants.XSD_1999_DATETIME);
    }

    if(dateRef == null)  {
      try  {
        clazz = Class.forName("java.util.Date");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      dateRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_DATETIME);
    } else  {
      this.registerSimpleType(dateRef, Constants.XSD_1999_DATETIME);
    }

    if(qNameRef == null)  {
      try  {
        clazz = Class.forName("javax.xml.namespace.QName");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      qNameRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_QNAME);
    } else  {
      this.registerSimpleType(qNameRef, Constants.XSD_1999_QNAME);
    }

    if(uriRef == null)  {
      try  {
        clazz = Class.forName("java.net.URI");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      uriRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_ANYURI);
    } else  {
      this.registerSimpleType(uriRef, Constants.XSD_1999_ANYURI);
    }

    // Arrays of the scalar classes go through registerArrayType, so they get array serializers and
    // a shared array deserializer rather than the simple-type ones used for byte[] above.
    if(stringArrayRef == null) {
      try  {
        // [Ljava.lang.String; is the descriptor for String[].
        clazz = Class.forName("[Ljava.lang.String;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_STRING_ARRAY);
    } else  {
      this.registerArrayType(stringArrayRef, Constants.XSD_STRING_ARRAY);
    }

    if(bigIntegerArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.math.BigInteger;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigIntegerArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_INTEGER_ARRAY);
    } else  {
      this.registerArrayType(bigIntegerArrayRef, Constants.XSD_INTEGER_ARRAY);
    }

    if(bigDecimalArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.math.BigDecimal;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigDecimalArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DECIMAL_ARRAY);
    } else  {
      this.registerArrayType(bigDecimalArrayRef, Constants.XSD_DECIMAL_ARRAY);
    }

    // Calendar[], GregorianCalendar[] and Date[] share one dateTime array name, mirroring the
    // scalar dateTime mapping.
    if(calendarArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.util.Calendar;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      calendarArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(calendarArrayRef, Constants.XSD_DATETIME_ARRAY);
    }

    if(gregorianCalendarArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.util.GregorianCalendar;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      gregorianCalendarArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(gregorianCalendarArrayRef, Constants.XSD_DATETIME_ARRAY);
    }

    if(dateArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.util.Date;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      dateArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(dateArrayRef, Constants.XSD_DATETIME_ARRAY);
    }

    if(qNameArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljavax.xml.namespace.QName;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      qNameArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_QNAME_ARRAY);
    } else  {
      this.registerArrayType(qNameArrayRef, Constants.XSD_QNAME_ARRAY);
    }

    if(uriArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.net.URI;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      uriArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_ANYURI_ARRAY);
    } else  {
      this.registerArrayType(uriArrayRef, Constants.XSD_ANYURI_ARRAY);
    }

    // The 1999 array names reuse the array classes cached in the blocks just above, so only the
    // else branches run from here for these types.
    if(stringArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.String;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_STRING_ARRAY);
    } else  {
      this.registerArrayType(stringArrayRef, Constants.XSD_1999_STRING_ARRAY);
    }

    if(bigIntegerArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.math.BigInteger;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigIntegerArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_INTEGER_ARRAY);
    } else  {
      this.registerArrayType(bigIntegerArrayRef, Constants.XSD_1999_INTEGER_ARRAY);
    }

    if(bigDecimalArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.math.BigDecimal;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      bigDecimalArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DECIMAL_ARRAY);
    } else  {
      this.registerArrayType(bigDecimalArrayRef, Constants.XSD_1999_DECIMAL_ARRAY);
    }

    if(calendarArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.util.Calendar;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      calendarArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(calendarArrayRef, Constants.XSD_1999_DATETIME_ARRAY);
    }

    if(gregorianCalendarArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.util.GregorianCalendar;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      gregorianCalendarArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(gregorianCalendarArrayRef, Constants.XSD_1999_DATETIME_ARRAY);
    }

    if(dateArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.util.Date;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      dateArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DATETIME_ARRAY);
    } else  {
      this.registerArrayType(dateArrayRef, Constants.XSD_1999_DATETIME_ARRAY);
    }

    if(qNameArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljavax.xml.namespace.QName;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      qNameArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_QNAME_ARRAY);
    } else  {
      this.registerArrayType(qNameArrayRef, Constants.XSD_1999_QNAME_ARRAY);
    }

    if(uriArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.net.URI;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      uriArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_ANYURI_ARRAY);
    } else  {
      this.registerArrayType(uriArrayRef, Constants.XSD_1999_ANYURI_ARRAY);
    }

    // Primitive classes come from the TYPE constants, which need no lookup, so these lines have no
    // cache check. Each primitive shares its XML name with the wrapper registered next; int and
    // Integer both go under XSD int.
    this.registerSimpleType(Boolean.TYPE, Constants.XSD_BOOLEAN);
    this.registerSimpleType(Byte.TYPE, Constants.XSD_BYTE);
    this.registerSimpleType(Short.TYPE, Constants.XSD_SHORT);
    this.registerSimpleType(Integer.TYPE, Constants.XSD_INT);
    this.registerSimpleType(Long.TYPE, Constants.XSD_LONG);
    this.registerSimpleType(Float.TYPE, Constants.XSD_FLOAT);
    this.registerSimpleType(Double.TYPE, Constants.XSD_DOUBLE);
    // Registering the wrapper as well lets a nullable Java value use the same XML name as its
    // primitive.
    if(booleanRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Boolean");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_BOOLEAN);
    } else  {
      this.registerSimpleType(booleanRef, Constants.XSD_BOOLEAN);
    }

    if(byteRef == null) {
      try  {
        clazz = Class.forName("java.lang.Byte");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_BYTE);
    } else  {
      this.registerSimpleType(byteRef, Constants.XSD_BYTE);
    }

    if(shortRef == null) {
      try  {
        clazz = Class.forName("java.lang.Short");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_SHORT);
    } else  {
      this.registerSimpleType(shortRef, Constants.XSD_SHORT);
    }

    if(integerRef == null) {
      try  {
        clazz = Class.forName("java.lang.Integer");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_INT);
    } else  {
      this.registerSimpleType(integerRef, Constants.XSD_INT);
    }

    if(longRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Long");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_LONG);
    } else  {
      this.registerSimpleType(longRef, Constants.XSD_LONG);
    }

    if(floatRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Float");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_FLOAT);
    } else  {
      this.registerSimpleType(floatRef, Constants.XSD_FLOAT);
    }

    if(doubleRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Double");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_DOUBLE);
    } else  {
      this.registerSimpleType(doubleRef, Constants.XSD_DOUBLE);
    }

    // The primitive and wrapper pairs repeat under the 1999 XSD names. The wrapper classes are
    // cached by now, so the checks below take the else branch.
    this.registerSimpleType(Boolean.TYPE, Constants.XSD_1999_BOOLEAN);
    this.registerSimpleType(Byte.TYPE, Constants.XSD_1999_BYTE);
    this.registerSimpleType(Short.TYPE, Constants.XSD_1999_SHORT);
    this.registerSimpleType(Integer.TYPE, Constants.XSD_1999_INT);
    this.registerSimpleType(Long.TYPE, Constants.XSD_1999_LONG);
    this.registerSimpleType(Float.TYPE, Constants.XSD_1999_FLOAT);
    this.registerSimpleType(Double.TYPE, Constants.XSD_1999_DOUBLE);
    if(booleanRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Boolean");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_BOOLEAN);
    } else  {
      this.registerSimpleType(booleanRef, Constants.XSD_1999_BOOLEAN);
    }

    if(byteRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Byte");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_BYTE);
    } else  {
      this.registerSimpleType(byteRef, Constants.XSD_1999_BYTE);
    }

    if(shortRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Short");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_SHORT);
    } else  {
      this.registerSimpleType(shortRef, Constants.XSD_1999_SHORT);
    }

    if(integerRef == null) {
      try  {
        clazz = Class.forName("java.lang.Integer");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_INT);
    } else  {
      this.registerSimpleType(integerRef, Constants.XSD_1999_INT);
    }

    if(longRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Long");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_LONG);
    } else  {
      this.registerSimpleType(longRef, Constants.XSD_1999_LONG);
    }

    if(floatRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Float");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_FLOAT);
    } else  {
      this.registerSimpleType(floatRef, Constants.XSD_1999_FLOAT);
    }

    if(doubleRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Double");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleRef = clazz;
      this.registerSimpleType(clazz, Constants.XSD_1999_DOUBLE);
    } else  {
      this.registerSimpleType(doubleRef, Constants.XSD_1999_DOUBLE);
    }

    // Primitive arrays are registered here as array types, which files byte[] under the XSD byte
    // array name in addition to its simple binary mappings above.
    if(booleanArrayRef == null) {
      try  {
        // [Z is the descriptor for boolean[], and [S, [I, [J, [F and [D below stand for short[],
        // int[], long[], float[] and double[].
        clazz = Class.forName("[Z");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_BOOLEAN_ARRAY);
    } else  {
      this.registerArrayType(booleanArrayRef, Constants.XSD_BOOLEAN_ARRAY);
    }

    // byteArrayRef was filled by the first block of this method, so only the else branch runs
    // here.
    if(byteArrayRef == null)  {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_BYTE_ARRAY);
    } else  {
      this.registerArrayType(byteArrayRef, Constants.XSD_BYTE_ARRAY);
    }

    if(shortArrayRef == null) {
      try  {
        clazz = Class.forName("[S");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_SHORT_ARRAY);
    } else  {
      this.registerArrayType(shortArrayRef, Constants.XSD_SHORT_ARRAY);
    }

    if(intArrayRef == null)  {
      try  {
        clazz = Class.forName("[I");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      intArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_INT_ARRAY);
    } else  {
      this.registerArrayType(intArrayRef, Constants.XSD_INT_ARRAY);
    }

    if(longArrayRef == null)  {
      try  {
        clazz = Class.forName("[J");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_LONG_ARRAY);
    } else  {
      this.registerArrayType(longArrayRef, Constants.XSD_LONG_ARRAY);
    }

    if(floatArrayRef == null)  {
      try  {
        clazz = Class.forName("[F");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_FLOAT_ARRAY);
    } else  {
      this.registerArrayType(floatArrayRef, Constants.XSD_FLOAT_ARRAY);
    }

    if(doubleArrayRef == null)  {
      try  {
        clazz = Class.forName("[D");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DOUBLE_ARRAY);
    } else  {
      this.registerArrayType(doubleArrayRef, Constants.XSD_DOUBLE_ARRAY);
    }

    // Wrapper arrays take the same XML array names as the primitive arrays above; for example,
    // both int[] and Integer[] are filed under the XSD int array name.
    if(booleanObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Boolean;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_BOOLEAN_ARRAY);
    } else  {
      this.registerArrayType(booleanObjArrayRef, Constants.XSD_BOOLEAN_ARRAY);
    }

    if(byteObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Byte;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_BYTE_ARRAY);
    } else  {
      this.registerArrayType(byteObjArrayRef, Constants.XSD_BYTE_ARRAY);
    }

    if(shortObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Short;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_SHORT_ARRAY);
    } else  {
      this.registerArrayType(shortObjArrayRef, Constants.XSD_SHORT_ARRAY);
    }

    // Integer[] is cached in integerArrayRef and int[] in intArrayRef, but both target the XSD int
    // array name.
    if(integerArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Integer;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_INT_ARRAY);
    } else  {
      this.registerArrayType(integerArrayRef, Constants.XSD_INT_ARRAY);
    }

    if(longObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Long;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_LONG_ARRAY);
    } else  {
      this.registerArrayType(longObjArrayRef, Constants.XSD_LONG_ARRAY);
    }

    if(floatObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Float;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_FLOAT_ARRAY);
    } else  {
      this.registerArrayType(floatObjArrayRef, Constants.XSD_FLOAT_ARRAY);
    }

    if(doubleObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Double;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_DOUBLE_ARRAY);
    } else  {
      this.registerArrayType(doubleObjArrayRef, Constants.XSD_DOUBLE_ARRAY);
    }

    // The 1999 array names are applied to the primitive arrays and then to the wrapper arrays, in
    // the same order as the current names above.
    if(booleanArrayRef == null)  {
      try  {
        clazz = Class.forName("[Z");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_BOOLEAN_ARRAY);
    } else  {
      this.registerArrayType(booleanArrayRef, Constants.XSD_1999_BOOLEAN_ARRAY);
    }

    if(byteArrayRef == null)  {
      try  {
        clazz = Class.forName("[B");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_BYTE_ARRAY);
    } else  {
      this.registerArrayType(byteArrayRef, Constants.XSD_1999_BYTE_ARRAY);
    }

    if(shortArrayRef == null)  {
      try  {
        clazz = Class.forName("[S");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_SHORT_ARRAY);
    } else  {
      this.registerArrayType(shortArrayRef, Constants.XSD_1999_SHORT_ARRAY);
    }

    if(intArrayRef == null) {
      try  {
        clazz = Class.forName("[I");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      intArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_INT_ARRAY);
    } else  {
      this.registerArrayType(intArrayRef, Constants.XSD_1999_INT_ARRAY);
    }

    if(longArrayRef == null) {
      try  {
        clazz = Class.forName("[J");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_LONG_ARRAY);
    } else  {
      this.registerArrayType(longArrayRef, Constants.XSD_1999_LONG_ARRAY);
    }

    if(floatArrayRef == null) {
      try  {
        clazz = Class.forName("[F");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_FLOAT_ARRAY);
    } else  {
      this.registerArrayType(floatArrayRef, Constants.XSD_1999_FLOAT_ARRAY);
    }

    if(doubleArrayRef == null) {
      try  {
        clazz = Class.forName("[D");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DOUBLE_ARRAY);
    } else  {
      this.registerArrayType(doubleArrayRef, Constants.XSD_1999_DOUBLE_ARRAY);
    }

    if(booleanObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Boolean;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_BOOLEAN_ARRAY);
    } else  {
      this.registerArrayType(booleanObjArrayRef, Constants.XSD_1999_BOOLEAN_ARRAY);
    }

    if(byteObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Byte;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_BYTE_ARRAY);
    } else  {
      this.registerArrayType(byteObjArrayRef, Constants.XSD_1999_BYTE_ARRAY);
    }

    if(shortObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Short;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_SHORT_ARRAY);
    } else  {
      this.registerArrayType(shortObjArrayRef, Constants.XSD_1999_SHORT_ARRAY);
    }

    if(integerArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Integer;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_INT_ARRAY);
    } else  {
      this.registerArrayType(integerArrayRef, Constants.XSD_1999_INT_ARRAY);
    }

    if(longObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Long;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_LONG_ARRAY);
    } else  {
      this.registerArrayType(longObjArrayRef, Constants.XSD_1999_LONG_ARRAY);
    }

    if(floatObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Float;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_FLOAT_ARRAY);
    } else  {
      this.registerArrayType(floatObjArrayRef, Constants.XSD_1999_FLOAT_ARRAY);
    }

    if(doubleObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Double;");
      } catch(ClassNotFoundException exn) {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.XSD_1999_DOUBLE_ARRAY);
    } else  {
      this.registerArrayType(doubleObjArrayRef, Constants.XSD_1999_DOUBLE_ARRAY);
    }

    // This SOAP-ENC group covers String and the wrapper classes. No primitive TYPE class gets a
    // SOAP-ENC mapping anywhere in this method, so only wrapper values are tied to these names.
    if(stringRef == null) {
      try  {
        clazz = Class.forName("java.lang.String");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_STRING);
    } else  {
      this.registerSimpleType(stringRef, Constants.SOAPENC_STRING);
    }

    // This gives Boolean its third XML name, after the current and 1999 XSD boolean names.
    if(booleanRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Boolean");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_BOOLEAN);
    } else  {
      this.registerSimpleType(booleanRef, Constants.SOAPENC_BOOLEAN);
    }

    if(byteRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Byte");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_BYTE);
    } else  {
      this.registerSimpleType(byteRef, Constants.SOAPENC_BYTE);
    }

    if(shortRef == null) {
      try  {
        clazz = Class.forName("java.lang.Short");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_SHORT);
    } else  {
      this.registerSimpleType(shortRef, Constants.SOAPENC_SHORT);
    }

    // Integer ends with three names: XSD int, 1999 XSD int and SOAP-ENC int. int itself has only
    // the first two.
    if(integerRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Integer");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_INT);
    } else  {
      this.registerSimpleType(integerRef, Constants.SOAPENC_INT);
    }

    if(longRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Long");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_LONG);
    } else  {
      this.registerSimpleType(longRef, Constants.SOAPENC_LONG);
    }

    if(floatRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Float");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_FLOAT);
    } else  {
      this.registerSimpleType(floatRef, Constants.SOAPENC_FLOAT);
    }

    if(doubleRef == null)  {
      try  {
        clazz = Class.forName("java.lang.Double");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleRef = clazz;
      this.registerSimpleType(clazz, Constants.SOAPENC_DOUBLE);
    } else  {
      this.registerSimpleType(doubleRef, Constants.SOAPENC_DOUBLE);
    }

    // SOAP-ENC array names are registered only for String[] and the wrapper arrays; no primitive
    // array such as int[] is filed under them.
    if(stringArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.String;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      stringArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_STRING_ARRAY);
    } else  {
      this.registerArrayType(stringArrayRef, Constants.SOAPENC_STRING_ARRAY);
    }

    if(booleanObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Boolean;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      booleanObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_BOOLEAN_ARRAY);
    } else  {
      this.registerArrayType(booleanObjArrayRef, Constants.SOAPENC_BOOLEAN_ARRAY);
    }

    if(byteObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Byte;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      byteObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_BYTE_ARRAY);
    } else  {
      this.registerArrayType(byteObjArrayRef, Constants.SOAPENC_BYTE_ARRAY);
    }

    if(shortObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Short;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      shortObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_SHORT_ARRAY);
    } else  {
      this.registerArrayType(shortObjArrayRef, Constants.SOAPENC_SHORT_ARRAY);
    }

    if(integerArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Integer;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      integerArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_INT_ARRAY);
    } else  {
      this.registerArrayType(integerArrayRef, Constants.SOAPENC_INT_ARRAY);
    }

    if(longObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Long;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      longObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_LONG_ARRAY);
    } else  {
      this.registerArrayType(longObjArrayRef, Constants.SOAPENC_LONG_ARRAY);
    }

    if(floatObjArrayRef == null) {
      try  {
        clazz = Class.forName("[Ljava.lang.Float;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      floatObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_FLOAT_ARRAY);
    } else  {
      this.registerArrayType(floatObjArrayRef, Constants.SOAPENC_FLOAT_ARRAY);
    }

    // This last registration, Double[] under the SOAP-ENC double array name, completes the
    // built-in table before the constructor moves on to registerComplexTypes.
    if(doubleObjArrayRef == null)  {
      try  {
        clazz = Class.forName("[Ljava.lang.Double;");
      } catch(ClassNotFoundException exn)  {
        throw new NoClassDefFoundError(exn.getMessage());
      }

      doubleObjArrayRef = clazz;
      this.registerArrayType(clazz, Constants.SOAPENC_DOUBLE_ARRAY);
    } else  {
      this.registerArrayType(doubleObjArrayRef, Constants.SOAPENC_DOUBLE_ARRAY);
    }
  }
}
