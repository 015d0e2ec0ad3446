package com.obnefen.jaxrpc.wsdl.javatypes;

import java.util.List;

/**
 * A method or constructor of a generated class, with its String
 * representations depending on implementation
 *
 */

public interface Method extends Entity
{
  /**
   * The string representation of the method as abstract.
   * @return .e.g. public void print();
   */
  public String asAbstract();

  /**
   * This is the string representation of the method implemented, .e.g methods
   * and constructor's will have different representations
   * @return .e.g. public void print(){} ;
   */
  public String asImplemented();

  /**
   * Constructors are also Methods. TypeFactory.createConstructor flags them with
   * setConstructor(true), and a constructor still goes through this interface.
   */
  public void setReturnType(Type t);
  /**
   * each method has a return type
   * @return the Type for this method
   */
  public Type getReturnType();

  /**
   * We can add a parameter to the method, which must be a valid Java Type. 
   * @param p the parameter to add to the method
   */
  public void addParameter(Parameter p);


  /**
   * we can get a List of Parameter's for this method.
   * @return a List of Parameter
   */
  public List getParameters();

  /**
   * add a exception that this method can throw
   * @param e the exception, can't be null
   */
  public void addException(ClassType e);

  /**
   * get the list of exceptions this method can throw
   * @return a list of ClassType exceptions
   */
  public List getException();
  
  
  /**
   * Visibility is held as a Modifier, while the static flag is kept apart from it.
   */
  public void setModifier(Modifier m);

  public Modifier getModifier();

  /**
   * The body is plain source text for the method, as opposed to its signature.
   */
  public void setBody(String body);
  public String getBody();
  
  public void setConstructor(boolean b);
  public boolean isConstructor();
  
  public void setStatic(boolean b);
  public boolean isStatic();

}
