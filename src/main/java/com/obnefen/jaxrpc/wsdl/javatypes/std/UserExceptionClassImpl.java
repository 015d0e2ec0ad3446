/*
 * Builds the model of a generated fault exception class extending java.lang.Exception. Each
 * addType or addAttributeType call adds a bean field, records it in fieldMap and grows one public
 * constructor: the constructor is created on the first call, gains one parameter per call, and has
 * its body rebuilt from all recorded fields each time. The bean-based constructor takes over the
 * bean's two name-map objects, so both models share them.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.JavaClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaPackage;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.UserExceptionClass;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class UserExceptionClassImpl extends ExceptionClassImpl implements UserExceptionClass {
  
  private boolean headerFault;
  
  /**
   * Field name to Type for every field added through updateConstructor; it drives the constructor
   * body.
   */
  protected Map fieldMap = new HashMap();
  
  /**
   * The single generated constructor, null until the first field is added.
   */
  protected Method constructor;
  
  public UserExceptionClassImpl(String name, JavaBeanClassImpl bean) {
    this(name, bean.getPackage(), bean.getXmlType());
    xmlName2JavaNameMap = bean.xmlName2JavaNameMap;
    javaName2XmlNameMap = bean.javaName2XmlNameMap;
  }
  
  public UserExceptionClassImpl(String name, JavaPackage _package, QName xmlType) {
    
    super(name,_package, xmlType);
    
    // The superclass is given as a class model in package java.lang, not as a loaded Class.
    JavaClass exception = TypeFactory.createClass("Exception", TypeFactory.createPackage("java.lang"));   
    addExtend(exception);
    
    //the methods will be created when addType is called
  }
  
  /**
   * Adds a parameter field with getters and setters to the Fault exception.
   */
  public void addType(String typeName, Type type) {
    Parameter valueParameter = TypeFactory.createParameter(typeName, type);
    addBeanField(valueParameter);
    updateConstructor(typeName, type);
  }
  
  public void addAttributeType(String fieldName, Type fieldType) {
    Parameter valueParameter = TypeFactory.createParameter(fieldName, fieldType);
    addBeanField(valueParameter); 
    updateConstructor(fieldName, fieldType);
    // Unlike addType, the field is also recorded as an attribute field.
    attributeFields.add(valueParameter);
  }

  private void updateConstructor(String typeName, Type type) {
    // A repeated name replaces its map entry, so the body assigns it once while the constructor
    // still gains another parameter.
    fieldMap.put(typeName, type);
    if(constructor == null) { 
      constructor = TypeFactory.createConstructor(getName());
      constructor.setModifier(TypeFactory.createModifier("public"));
      constructor.setConstructor(true);
      addMethod(constructor);
    }
    Parameter constructorParameter = TypeFactory.createParameter(typeName, type);
    constructor.addParameter(constructorParameter);
    
    // set the constructor body
    StringBuffer sb = new StringBuffer();
    // HashMap iteration order is unspecified, so assignment order may differ from parameter order;
    // fields a and b give "this.a=a;\nthis.b=b;\n" in either order.
    for(Iterator iter = fieldMap.keySet().iterator(); iter.hasNext(); ) {
      String key = (String)iter.next();
      sb.append("this.");
      sb.append(key);
      sb.append("=");
      sb.append(key);
      sb.append(";\n");
    }
    constructor.setBody(sb.toString());    
  }

  /**
   * Adds a parameter as a field of the Fault exception, together with a getter.
   */
  public void addField(Parameter parameter) {
    // Unlike addType, this adds only a property and a getter and leaves the constructor unchanged.
    addProperty(parameter);
    addGetterMethod(parameter);
  }
  
  public boolean isHeaderFault() {
    return headerFault;
  }
  
  public void setHeaderFault(boolean value) {
    headerFault = value;
  }
}
