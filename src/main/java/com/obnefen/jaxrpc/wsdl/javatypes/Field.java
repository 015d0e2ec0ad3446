package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * A field of a generated class or interface. Unlike Parameter, it also carries a modifier, the
 * static, final and transient flags, and a default value. The nilable flag tells the generated
 * code whether a null incoming value is allowed.
 */
public interface Field  extends Entity
{
  /**
   * is the field nilable , this allows us to perform a nulleness
   * check on the incomming value.
   * @return true / false
   */
  public boolean isNilable();

  /**
   * @param b true/false , is the field nilable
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

  /**
   * sets the modifier
   * @param m
   */
  public void setModifier(Modifier m);

  /**
   * gets the modifier
   * @return the modifier
   */
  public Modifier getModifier();

  /**
   * is the field static
   * @param b the static attribute
   */
  public void setStatic(boolean b);

  /**
   * is the field static
   * @return true/false
   */
  public boolean isStatic();

  /**
   * is the field final 
   * @param b the final attribute
   */
  public void setFinal(boolean b);

  /**
   * is the field final 
   * @return true/false
   */
  public boolean isFinal();

  /**
   * is the field transient
   * @param b true/false, the transient attribute
   */
  public void setTransient(boolean b);

  /**
   * is the field transient
   * @return true or false
   */
  public boolean isTransient();

  /**
   * sets the default value 
   * @param _defaultValue the string value
   */
  public void setDefaultValue(String _defaultValue);

  /**
   * returns the string value of the default
   * @return the default value, or null
   */
  public String getDefaultValue();

}
