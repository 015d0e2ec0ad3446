package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * A method parameter with a name, a type, and whether a null value is allowed.
 */
public interface Parameter extends Entity
{
  /**
   * is the parameter nilable , this allows us to perform a nulleness
   * check on the incomming value.
   * @return true / false
   */
  public boolean isNilable();

  /**
   * @param b true/false , is the parameter nilable
   */
  public void setNilable(boolean b);

  /**
   * saves the type
   * @param t the Type
   */
  public void setType(Type t);

  /**
   * returns the type
   * @return the Type
   */
  public Type getType();
}
