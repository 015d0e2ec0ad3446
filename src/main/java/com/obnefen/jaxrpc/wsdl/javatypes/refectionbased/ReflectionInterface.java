/*
 * Read-only interface model backed by a java.lang.Class. It reports declared fields,
 * superinterfaces and public methods by wrapping reflection results on each call, and every
 * mutator throws UnsupportedOperationException. Only the default value and the XML type are stored
 * locally. Unlike ReflectionClass, it returns a null package for a type in the default package,
 * and asFullyQualifiedName falls back to the short name in that case.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ReflectionInterface extends ClassBase implements Interface {

  private String defaultValue;
  private QName xmlType;

  public ReflectionInterface(Class _interface) {
    super(_interface);
  }

  public void addField(Field field) {
    throw new UnsupportedOperationException("");
  }

  /**
   * getDeclaredFields covers every field declared directly on this type, whatever its access, but
   * no inherited fields. Each one is wrapped as a ReflectionField.
   */
  public List getFields() {
    java.lang.reflect.Field[] fields = _class.getDeclaredFields();

    List returnList = new ArrayList();
    for (int i = 0; i < fields.length; i++) {
      returnList.add(new ReflectionField(fields[i]));
    }

    return returnList;
  }

  public void setPackage(JavaPackage _package) {
    throw new UnsupportedOperationException("");
  }

  public JavaPackage getPackage() {
    int lastDot = _class.getName().lastIndexOf(".");
    // A type in the default package has no dot, so it has no package at all and null is returned.
    if (lastDot < 0) {
      return null;
    }
    return TypeFactory.createPackage(_class.getName().substring(0, lastDot));
  }

  public void setExtends(List _extends) {
    throw new UnsupportedOperationException("");
  }

  public void addExtend(ClassType _extend) {
    throw new UnsupportedOperationException("");
  }

  /**
   * Direct superinterfaces are returned in declaration order, each wrapped as a
   * ReflectionInterface, so walking further up needs a call on each element.
   */
  public List getExtends() {
    Class[] interfaces = _class.getInterfaces();

    List returnList = new ArrayList();
    for (int i = 0; i < interfaces.length; i++) {
      returnList.add(new ReflectionInterface(interfaces[i]));
    }

    return returnList;
  }

  public void setMethods(List methods) {
    throw new UnsupportedOperationException("");
  }

  public void addMethod(Method method) {
    throw new UnsupportedOperationException("");
  }

  /**
   * Constructors come first here, which is the reverse of ReflectionClass. For a true interface
   * the public constructor array is empty, so only the public methods, inherited ones included,
   * appear.
   */
  public List getMethods() {
    java.lang.reflect.Method[] methods = _class.getMethods();
    Constructor[] constructors = _class.getConstructors();

    List returnList = new ArrayList();
    for (int i = 0; i < constructors.length; i++) {
      returnList.add(new ReflectionMethod(constructors[i]));
    }
    for (int i = 0; i < methods.length; i++) {
      returnList.add(new ReflectionMethod(methods[i]));
    }
    return returnList;
  }

  public void setModifier(Modifier modifier) {
    throw new UnsupportedOperationException("");
  }

  public Modifier getModifier() {
    return new ReflectionModifier(_class.getModifiers());
  }

  public String asFullyQualifiedName() {
    // Uses the short name when the package is null or fails its own validation. Otherwise it joins
    // the package name and short name with a dot, for example "com.a" and "Svc" give "com.a.Svc".
    if (this.getPackage() == null || !this.getPackage().validate()) {
      return this.getName();
    } else {
      return this.getPackage().getName() + "." + this.getName();
    }
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public void setXmlType(QName xmlType) {
    this.xmlType = xmlType;
  }

  public QName getXmlType() {
    return this.xmlType;
  }

  public Class getClassType() {
    return this._class;
  }
  
  public void setName(String name) {
    throw new UnsupportedOperationException("");
  }
  
  public String asFileSystemPath() {
    return this.getPackage().asDirStructure() + File.separator + this.getName() + ".java";
  }
}
