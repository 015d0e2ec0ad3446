/*
 * Java class model with a base type and a settable package.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

public interface HolderClass extends JavaClass
{

  public void setBasePackage(JavaPackage pack);

  public Type getBaseType();

}
