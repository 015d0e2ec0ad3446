/*
 * Exception class model that takes named element types and named attribute types.
 */
package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * Types of exceptions, user
 *
 */

public interface UserExceptionClass extends ExceptionClass
{
  public void addType(String name, Type type);
  public void addAttributeType(String name, Type type);
}
