/*
 * Common view over a reflective method or constructor, and ReflectionMethod forwards all of its
 * getters to it. The constructor variant returns null as its return type.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.List;

public interface ReflectionMethodDelegate  {

  Type getReturnType();
  
  List getParameters();
  
  List getException();
  
  Modifier getModifier();
  
  boolean isConstructor();
  
  boolean isStatic();
  
 String getName();
}
