/*
 * Read-only class model backed by a java.lang.Class. Every setter and adder throws
 * UnsupportedOperationException, while the getters compute their results from reflection on each
 * call. The package, superclass, methods, constructors and modifiers are rebuilt into new model
 * objects every time. Only the default value and the XML type are stored state, and they are kept
 * on this wrapper.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ReflectionClass extends ClassBase implements ClassType {

  private QName xmlType;
  private String defaultValue;

  public ReflectionClass(Class _class) {
    super(_class);
  }

  public void setPackage(JavaPackage _package) {
    throw new UnsupportedOperationException("");
  }

  public JavaPackage getPackage() {
    // A class in the default package has no dot, so it gets a package with an empty name rather
    // than null. ReflectionInterface returns null in the same case.
    int lastDot = _class.getName().lastIndexOf(".");
    return TypeFactory.createPackage(lastDot < 0 ? "" : _class.getName().substring(0, lastDot));
  }

  public void setExtends(List _extends) {
    throw new UnsupportedOperationException("");
  }

  public void addExtend(ClassType _extend) {
    throw new UnsupportedOperationException("");
  }

  /**
   * Returns the direct superclass as the only element, or an empty list when there is none.
   */
  public List getExtends() {
    // Object, interfaces and primitive types have no superclass, which gives the empty list.
    Class superClass = _class.getSuperclass();

    List returnList = new ArrayList();
    if (superClass != null) {
      returnList.add(new ReflectionClass(superClass));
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
   * Lists the public methods, inherited ones included, first and then the public constructors.
   * Each one is wrapped in a ReflectionMethod, which chooses a method or constructor delegate.
   */
  public List getMethods() {
    java.lang.reflect.Method[] methods = _class.getMethods();
    Constructor[] constructors = _class.getConstructors();

    List returnList = new ArrayList();
    for (int i = 0; i < methods.length; i++) {
      returnList.add(new ReflectionMethod(methods[i]));
    }
    for (int i = 0; i < constructors.length; i++) {
      returnList.add(new ReflectionMethod(constructors[i]));
    }
    return returnList;
  }

  public void setModifier(Modifier modifier) {
    throw new UnsupportedOperationException("");
  }

  public Modifier getModifier() {
    return new ReflectionModifier(_class.getModifiers());
  }

  /**
   * Uses Class.getName directly, so nested classes render with '$', for example
   * "java.util.Map$Entry".
   */
  public String asFullyQualifiedName() {
    return _class.getName();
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

  /**
   * Builds the path as the package directory, then the platform separator, then the short name
   * with ".java". For example, com.a.Foo gives the package's directory form, then the separator,
   * then "Foo.java".
   */
  public String asFileSystemPath() {
    return this.getPackage().asDirStructure() + File.separator + this.getName() + ".java";
  }

}
