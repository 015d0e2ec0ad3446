package com.obnefen.jaxrpc.wsdl.javatypes;

import java.util.List;

/**
 * A java interface, which may hold fields besides its methods.
 *
 */

public interface Interface extends ClassType
{
  /**
   * we can add fields to the interface, .e.g. static final int Limit=200;
   * @param f
   */
  public void addField(Field f);

  /**
   * Return a List of fields of the interface.
   * @return the List of fields
   */
  public List getFields();
}
