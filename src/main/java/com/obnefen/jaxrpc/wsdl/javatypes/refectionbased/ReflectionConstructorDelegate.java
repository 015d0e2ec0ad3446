/*
 * Presents a reflective Constructor through the delegate view that ReflectionMethod forwards to.
 * Parameters and declared exceptions are rebuilt as model types on each call.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ReflectionConstructorDelegate implements ReflectionMethodDelegate {

  protected Constructor baseConstructor;
  private String body;

  public ReflectionConstructorDelegate(Constructor baseConstructor) {
    this.baseConstructor = baseConstructor;
  }

  /**
   * Returns null because constructors have no return type. ReflectionMethod.firstPart relies on
   * isConstructor to leave the return type out of the signature.
   */
  public Type getReturnType() {
    return null;
  }

  /**
   * Reflection gives no parameter names here, so they are numbered from one: param1, param2 and so
   * on. Primitive parameters become primitive types, and all others, arrays included, are wrapped
   * whole as a ReflectionClass.
   */
  public List getParameters() {
    Class[] paramTypes = baseConstructor.getParameterTypes();

    List returnList = new ArrayList();
    for (int i = 0; i < paramTypes.length; i++) {
      if (paramTypes[i].isPrimitive()) {
        Parameter param = TypeFactory.createParameter("param" + (i + 1), TypeFactory
            .createPrimitiveType(paramTypes[i].getName(), null, null));
        returnList.add(param);
      } else {
        Parameter param = TypeFactory.createParameter("param" + (i + 1), new ReflectionClass(
            paramTypes[i]));
        returnList.add(param);
      }
    }

    return returnList;
  }

  /**
   * Each declared exception class is wrapped as a ReflectionClass, in declaration order.
   */
  public List getException() {
    Class[] exceptions = baseConstructor.getExceptionTypes();

    List returnList = new ArrayList();
    for (int i = 0; i < exceptions.length; i++) {
      returnList.add(new ReflectionClass(exceptions[i]));
    }

    return returnList;
  }

  public Modifier getModifier() {
    return new ReflectionModifier(baseConstructor.getModifiers());
  }

  public boolean isConstructor() {
    return true;
  }

  public boolean isStatic() {
    return java.lang.reflect.Modifier.isStatic(baseConstructor.getModifiers());
  }

  public String getName() {
    String name = baseConstructor.getName();
    // Cuts after whichever comes last, a '.' or a '$'. For example, "com.a.Outer$Inner" yields
    // "Inner" and "com.a.Foo" yields "Foo". If neither character is present, the index is -1 and
    // the whole name is kept.
    return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
  }
}
