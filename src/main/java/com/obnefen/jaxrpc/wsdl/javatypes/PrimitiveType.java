/*
 * Type model for Java primitives, with constants naming void and int.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

public interface PrimitiveType extends Type
{
  public final static String VOID = "void";
  public final static String INT = "int";
}
