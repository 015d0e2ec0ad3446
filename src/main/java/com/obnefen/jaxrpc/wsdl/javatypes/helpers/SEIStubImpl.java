/*
 * Builds a plain stub class model whose only implemented interface is the given service interface.
 * Every interface method is copied into the class, and each one with a non-void return type gets a
 * body that returns a default value. It does the same work as the abstract stub base without any
 * hooks.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.helpers;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaClassImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Class to produce an basic stub of a given SEI.
 * 
 */
public class SEIStubImpl extends JavaClassImpl implements ClassType {

  public SEIStubImpl(String name, String _package, Interface sei) {
    super(name);
    setPackage(TypeFactory.createPackage(_package));
    process(sei);
  }

  public SEIStubImpl(String name, Interface sei) {
    super(name);
    setPackage(sei.getPackage());
    process(sei);
  }

  /**
   * setImplements replaces the implements list with a one-element list that holds only the
   * interface.
   */
  private void process(Interface sei) {
    List implList = new ArrayList();
    implList.add(sei);
    setImplements(implList);

    List methods = sei.getMethods();
    Iterator iter = methods.iterator();
    while (iter.hasNext()) {
      Method method = (Method) iter.next();
      Type returnType = method.getReturnType();
      // Methods with no return type or a "void" return type are added without a body. Other
      // methods return the type's default value, or "null" when the type gives none.
      if (returnType != null && !"void".equals(returnType.getName())) {
        String defaultValue = returnType.getDefaultValue();
        if (defaultValue == null)
          defaultValue = "null";

        method.setBody("return " + defaultValue + ";");
      }
      this.addMethod(method);
    }
  }
}
