package com.obnefen.jaxrpc.wsdl.javatypes;

import java.util.List;

/**
 * This javaClass finally define some methods that are valid for
 * java classes.
 **/

public interface JavaClass extends ClassType
{
  /**
   * If we add a field to this class we can do so, the field (therefore) must be 
   * non-null
   * @param f the field to add
   */
  public void addField(Field f);

  /**
   * We can access the Fields that this class has.
   * @return the List of fields
   */
  public List getFields();
  
  /**
   * while a class extends other classes it also can implement interfaces.
   * the elements of the list has to be valid interfaces, not null.
   * @param l a List of Interface's
   */
  public void setImplements(List l);

  /**
   * allows us to add a interface which this class implements
   * @param i the interface which is added
   */
  public void addImplement(Interface i);

  /**
   * get the interfaces which this class implements
   * @return the List of interfaces
   */
  public List getImplements();

  /**
   * Sets a class as implemented, but the
   * implement methods will be empty.
   * @param i - Interface to implement
   */
  public void implementEmpty(Interface i);  
  
  /**
   * is this class final ?
   * @param b true or false
   */
  public void setFinal(boolean b);

  /**
   * is this class final ?
   * @return true or false
   */
  public boolean isFinal();
  
}
