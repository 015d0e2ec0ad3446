/*
 * Models a Java primitive type by its keyword name, an optional explicit default and an XML type.
 * Three static tables keyed by the keyword give the primitive Class, its wrapper Class and the
 * zero default as source text. getClassType picks one of the first two by the nilable flag, and
 * asFullyQualifiedName turns that Class into a class name. Names absent from the tables, such as
 * void, get a null Class, the name void and a default of the text null.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.PrimitiveType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class PrimitiveTypeImpl extends Base implements PrimitiveType {
  protected String defaultValue;
  protected QName xmlType;

  /**
   * Keyword to primitive Class, e.g. int to Integer.TYPE, whose getName is "int".
   */
  protected static Map nonWrappedClassTypeMap;
  /**
   * Keyword to wrapper Class, used when a value may be nil.
   */
  protected static Map wrappedClassTypeMap;
  /**
   * Keyword to the zero value as Java source text, used when no explicit default is set.
   */
  protected static Map nonWrappedClassValueMap;

  static {
    nonWrappedClassTypeMap = new HashMap();
    nonWrappedClassTypeMap.put("int", Integer.TYPE);
    nonWrappedClassTypeMap.put("long", Long.TYPE);
    nonWrappedClassTypeMap.put("short", Short.TYPE);
    nonWrappedClassTypeMap.put("float", Float.TYPE);
    nonWrappedClassTypeMap.put("double", Double.TYPE);
    nonWrappedClassTypeMap.put("boolean", Boolean.TYPE);
    nonWrappedClassTypeMap.put("byte", Byte.TYPE);

    nonWrappedClassValueMap = new HashMap();
    nonWrappedClassValueMap.put("int", "0");
    nonWrappedClassValueMap.put("long", "0");
    nonWrappedClassValueMap.put("short", "0");
    nonWrappedClassValueMap.put("float", "0");
    nonWrappedClassValueMap.put("double", "0");
    nonWrappedClassValueMap.put("boolean", "false");
    nonWrappedClassValueMap.put("byte", "0");

    wrappedClassTypeMap = new HashMap();
    // getClass on a boxed zero yields the wrapper class, e.g. java.lang.Integer.
    wrappedClassTypeMap.put("int", new Integer(0).getClass());
    wrappedClassTypeMap.put("long", new Long(0).getClass());
    wrappedClassTypeMap.put("short", new Short((short)0).getClass());
    wrappedClassTypeMap.put("float", new Float(0.).getClass());
    wrappedClassTypeMap.put("double", new Double(0.).getClass());
    wrappedClassTypeMap.put("boolean", new Boolean(false).getClass());
    wrappedClassTypeMap.put("byte", new Byte((byte)0).getClass());
  }

  public boolean validate() {
    if (getName() == null) {
      return false;
    } else if (! getName().equalsIgnoreCase("void")
               && ! getName().equalsIgnoreCase("int")) {
      // Only the names void and int pass, compared case-insensitively; other primitives such as
      // long return false.
      return false;
    }
    // PrimitiveType is valid
    return true;
  }


  public PrimitiveTypeImpl(String name, QName xmlType) {
    super(name);
    setXmlType(xmlType);
  }

  public PrimitiveTypeImpl(String name, String defaultValue, QName xmlType) {
    this(name, xmlType);
    setDefaultValue(defaultValue);
  }

  public String toString() {
    return getName();
  }

  public String asFullyQualifiedName() {
    return getName();
  }

  public String getName() {
    return super.getName();
  }

  public String getDefaultValue() {
    // An explicit default takes precedence; otherwise the table gives "0" or "false", and a name
    // outside it, such as void, gets the literal text null.
    if (defaultValue != null) {
      return defaultValue;
    }
    if (nonWrappedClassValueMap.containsKey(getName())) {
      return (String)nonWrappedClassValueMap.get(getName());
    }
    return "null";
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }


  public QName getXmlType() {
    return xmlType;
  }

  public void setXmlType(QName xmlType) {
    this.xmlType = xmlType;
  }


  public Class getClassType() {
    return getClassType(false);
  }

  public Class getClassType(boolean nilable) {
    // The flag selects the table: for "long" this returns long.class when false and java.lang.Long
    // when true.
    if (! nilable) {
      if (nonWrappedClassTypeMap.containsKey(getName())) {
        return (Class) nonWrappedClassTypeMap.get(getName());
      }
    } else {
      if (wrappedClassTypeMap.containsKey(getName())) {
        return (Class) wrappedClassTypeMap.get(getName());
      }
    }
    return null;
  }

  public String asFullyQualifiedName(boolean convertToWrapperType) {
    Class clazz = getClassType(convertToWrapperType);
    if (clazz == null) {
      // Names absent from the chosen table, such as void, print as "void".
      return void.class.getName();
    }
    return clazz.getName();
  }

}
