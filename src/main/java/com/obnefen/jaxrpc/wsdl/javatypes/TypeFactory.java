/*
 * Static factory that builds the java type model objects from their std implementations, returning
 * a new object on each call and caching none. The name-taking creators pass the name through one
 * shared XML2JavaNameMapper before construction. Each kind picks its own mapper rule: class
 * identifier, exception, enumeration, method, constructor, package or parameter. The overloads
 * without a package, and createField, keep the name as given. Enumerations are dispatched on the
 * Java class of their base type.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

import com.obnefen.jaxrpc.wsdl.javatypes.std.ArrayTypeImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ClassTypeImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ExceptionClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.FieldImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.HolderClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.InterfaceImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaBeanClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaPackageImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.MethodImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ModifierImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.ParameterImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.PrimitiveTypeImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.UserExceptionClassImpl;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDByteEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDDecimalEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDDoubleEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDFloatEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDIntEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDIntegerEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDLongEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDShortEnumerationClass;
import com.obnefen.jaxrpc.wsdl.javatypes.std.XSDStringEnumerationClass;
import com.obnefen.jaxrpc.wsdl.tojava.identifiers.XML2JavaNameMapper;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * Factory for the java type model; names are mapped to Java identifiers
 * before the types are created.
 *
 */

public class TypeFactory
{

  /**
   * One mapper shared by every static creator; each call to it passes null as its first argument.
   */
  private static XML2JavaNameMapper nameMapper = new XML2JavaNameMapper();


  /**
   * The name is kept as given and no package is passed, unlike the overload below.
   */
  public static Interface createInterface (String name)
  {
    return new InterfaceImpl (name);
  }

  /**
   * The name is rewritten as a Java class identifier first, so the returned interface may carry a
   * different name than the one passed.
   */
  public static Interface createInterface(String name, JavaPackage pack)
  {
    name = nameMapper.getJavaClassIdentifier(null,name);
    return new InterfaceImpl(name,pack);
  }

  /**
   * The name is used unmapped; only the packaged overload maps it.
   */
  public static JavaClass createClass (String name)
  {
    return new JavaClassImpl (name);
  }

  public static JavaClass createClass(String name, JavaPackage pack)
  {
    name = nameMapper.getJavaClassIdentifier(null,name);
    return new JavaClassImpl(name, pack);
  }

  /**
   * The XML type QName goes to the bean as given; this overload leaves the name unmapped.
   */
  public static JavaBeanClass createJavaBean(String name, QName type)
  {
    return new JavaBeanClassImpl(name, type);
  }

  /**
   * Only this bean overload maps the name, using the class-identifier rule.
   */
  public static JavaBeanClass createJavaBean(String name, JavaPackage jpackage, QName type)
  {
    name = nameMapper.getJavaClassIdentifier(null,name);
    return new JavaBeanClassImpl(name, jpackage, type);
  }

  /**
   * Wraps an existing class type; no name is taken, so nothing is mapped.
   */
  public static HolderClass createHolder (ClassType type)
  {
    return new HolderClassImpl (type);
  }

  /**
   * Array holders take their name and base package as plain strings, passed on unmapped.
   */
  public static HolderClass createHolder( ArrayType arrayType, String arrayName, String basePackage)
  {
    return new HolderClassImpl(arrayType,
                               arrayName,
                               basePackage);
  }

  public static ExceptionClass createException( String name, QName type)
  {
      return new ExceptionClassImpl( name, type);
  }

  /**
   * Exceptions use the mapper's exception rule rather than the class-identifier rule used for
   * plain classes.
   */
  public static ExceptionClass createException( String name, JavaPackage pack, QName type)
  {
      name = nameMapper.getJavaExceptionClass(null, name);
      return new ExceptionClassImpl( name, pack, type);
  }

  /**
   * The name derives from the bean's name by the exception rule. The bean is cast to
   * JavaBeanClassImpl, so any other JavaBeanClass implementation throws ClassCastException.
   */
  public static UserExceptionClass createUserException( JavaBeanClass jBean)
  {
    String name = nameMapper.getJavaExceptionClass(null, jBean.getName() );
    return new UserExceptionClassImpl(name, (JavaBeanClassImpl) jBean);
  }

  public static UserExceptionClass createUserException( String name, JavaPackage pack, QName type)
  {
      name = nameMapper.getJavaExceptionClass(null, name);
      return new UserExceptionClassImpl( name, pack, type);
  }


  /**
   * The name is mapped by the enumeration rule, then the base's getClassType picks the
   * implementation. For example, a base reporting int.class yields XSDIntEnumerationClass, and one
   * reporting BigDecimal.class yields XSDDecimalEnumerationClass. Primitive class objects are
   * compared, so a base reporting Integer.class matches none. base must be non-null, or
   * getClassType throws NullPointerException.
   */
  public static EnumerationClass createEnumeration( String name, JavaPackage jPack, Type base, QName type)
  {
      name = nameMapper.getJavaEnumerationClass(null,name);
      if ( byte.class.equals( base.getClassType()) )
      {
        return new XSDByteEnumerationClass( name, jPack, base, type);
      }
      else if (BigDecimal.class.equals(base.getClassType()))
      {
        return new XSDDecimalEnumerationClass( name, jPack, base, type);
      }
      else if ( double.class.equals(base.getClassType()))
      {
        return new XSDDoubleEnumerationClass( name, jPack, base, type);
      }
      else if ( float.class.equals(base.getClassType()))
      {
        return new XSDFloatEnumerationClass( name, jPack, base, type);
      }
      else if ( BigInteger.class.equals(base.getClassType()))
      {
        return new XSDIntegerEnumerationClass( name, jPack, base, type);
      }
      else if ( int.class.equals(base.getClassType() ) )
      {
        return new XSDIntEnumerationClass( name, jPack, base, type);
      }
      else if ( long.class.equals(base.getClassType()))
      {
        return new XSDLongEnumerationClass( name, jPack, base, type);
      }
      else if ( short.class.equals(base.getClassType()))
      {
        return new XSDShortEnumerationClass( name, jPack, base, type);
      }
      else if (String.class.equals(base.getClassType()))
      {
        // String is the last base checked; any other class, such as boolean.class, or a null
        // class, ends in a JAXRPCException that names the base's fully qualified name.
        return new XSDStringEnumerationClass( name, jPack, base, type);
      }
      else throw new JAXRPCException("Unsupported enumeration base type: " +
        base.asFullyQualifiedName());
  }

  public static Method createMethod (String name)
  {
    // Method names use the mapper's method-identifier rule.
    name = nameMapper.getJavaMethodIdentifier(null,name);
    return new MethodImpl (name);
  }

  /**
   * Same mapping as above; the Parameter is handed to MethodImpl with the mapped name.
   */
  public static Method createMethod (String name, Parameter ret)
  {
    name = nameMapper.getJavaMethodIdentifier(null,name);
    return new MethodImpl (name, ret);
  }


  public static Modifier createModifier (String modif)
  {
    // The modifier string is passed unmapped, e.g. Modifier.PUBLIC or Modifier.DEFAULT.
    return new ModifierImpl (modif);
  }


  public static JavaPackage createPackage (String name)
  {
    // Package names pass through the package-identifier rule before construction.
    name = nameMapper.getJavaPackageIdentifier(null,name);
    return new JavaPackageImpl (name);
  }


  /**
   * Name and default value are kept as given, e.g. PrimitiveType.INT.
   */
  public static PrimitiveType createPrimitiveType (String name, String defaultValue, QName type)
  {
    return new PrimitiveTypeImpl (name, defaultValue, type);
  }


  public static ClassType createClassType (String name, JavaPackage pack, String def,QName type)
  {
   // Both class-type overloads map the name as a class identifier; this one also passes a default
   // value string.
   name = nameMapper.getJavaClassIdentifier(null,name);
    return new ClassTypeImpl (name, pack, def, type);
  }


  public static ClassType createClassType (String name, JavaPackage pack, QName type)
  {
    name = nameMapper.getJavaClassIdentifier(null,name);
    return new ClassTypeImpl (name, pack, type);
  }

  /**
   * There is no name to map; the array is described only by its base type and XML type.
   */
  public static ArrayType createArrayType (Type baseType,QName type)
  {
    return new ArrayTypeImpl (baseType,type);
  }


  public static Parameter createParameter (String name, Type type)
  {
    // Parameter names are mapped by the parameter rule, whereas createField below keeps its name
    // unmapped.
    name = nameMapper.getJavaParameter(null,name);
    return new ParameterImpl (name, type);
  }

  public static Field createField(String name, Type type,String defaultValue)
  {
    return new FieldImpl(name,type,defaultValue);
  }

  
  public static Method createConstructor (String name)
  {
    // Constructor names use their own mapper rule.
    name = nameMapper.getJavaConstructorIdentifier(null,name);
    Method meth = new MethodImpl (name);
    // The constructor flag is set here, so callers receive a Method already marked as a
    // constructor.
    meth.setConstructor(true);
    return meth;
  }


}
