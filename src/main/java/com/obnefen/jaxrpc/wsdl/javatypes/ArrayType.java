package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * The Java type of an array of the base type; the same type may also stand for an XSD list.
 */
public interface ArrayType extends Type
{
  /**
   * 
   * @return the base type
   */
  public Type getBaseType();

  /**
   * @param b true/false, is the array type a XSD list
   */
  public void setXSDList(boolean b);

  /**
   * @return true/false, is the array type a XSD list
   */
  public boolean isXSDList();
}
