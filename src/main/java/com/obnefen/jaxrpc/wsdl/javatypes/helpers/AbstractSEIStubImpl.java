/*
 * Builds a class model that implements a given service interface, with subclasses choosing the
 * implemented interfaces and any extra methods. Both constructors set the package and then call
 * process, which runs the two abstract hooks first and only then copies the interface's methods
 * into the class. Each copied method whose return type is not void gets a body that returns that
 * type's default value, or null when the type has none. The hooks run from inside this
 * constructor, so a subclass's own field initializers have not run yet when the hooks are called.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.helpers;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;
import com.obnefen.jaxrpc.wsdl.javatypes.std.JavaClassImpl;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * Abstract class to generate a SEI stub.
 * 
 */
public abstract class AbstractSEIStubImpl extends JavaClassImpl implements ClassType {

  /**
   * The package is built from the given name rather than taken from the interface, so the stub can
   * live in a different package from the interface.
   */
  public AbstractSEIStubImpl(String name, String _package, Interface sei) {
    super(name);
    setPackage(TypeFactory.createPackage(_package));
    process(sei);
  }

  /**
   * The stub shares the interface's package object.
   */
  public AbstractSEIStubImpl(String name, Interface sei) {
    super(name);
    setPackage(sei.getPackage());
    process(sei);
  }

  abstract protected void addImplements(Interface sei);

  abstract protected void addSpecificMethods(Interface sei);

  /**
   * Hook order matters: addImplements and addSpecificMethods run before the interface methods are
   * added, so any hook-added methods come first in the class.
   */
  private void process(final Interface sei) {
    this.addImplements(sei);
    this.addSpecificMethods(sei);

    List methods = sei.getMethods();
    Iterator iter = methods.iterator();
    while (iter.hasNext()) {
      Method method = (Method) iter.next();
      Type returnType = method.getReturnType();
      // A missing return type and a return type named "void" both leave the body unset.
      if (returnType != null && !"void".equals(returnType.getName())) {
        String defaultValue = returnType.getDefaultValue();
        // When the return type gives no default, the body becomes "return null;". For example, an
        // interface method returning a class type with no default value ends up with that body.
        if (defaultValue == null)
          defaultValue = "null";

        // setBody is called on the Method object taken from the interface's own method list, and
        // that same object is then added to this class.
        method.setBody("return " + defaultValue + ";");
      }
      this.addMethod(method);
    }
  }
}
