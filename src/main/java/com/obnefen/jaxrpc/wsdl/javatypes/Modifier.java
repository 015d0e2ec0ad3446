package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * A modifier is something one uses for interface,java classes,method's and fields
 * to identify what visibility they have,
 *
 */

public interface Modifier extends Entity
{
  public final static String PUBLIC = "public";
  public final static String PRIVATE = "private";
  public final static String PROTECTED = "protected";
  /**
   * Package-private visibility has no keyword, so its value is the empty string.
   */
  public final static String DEFAULT = "";
}
