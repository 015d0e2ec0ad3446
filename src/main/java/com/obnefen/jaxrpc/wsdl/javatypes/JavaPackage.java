package com.obnefen.jaxrpc.wsdl.javatypes;

/**
 * A JavaPackage keeps track of the package where java 'code' is located
 *
 */

public interface JavaPackage extends Entity
{
  /**
   * we can get the declaration line of the package.
   * @return the package X; line
   */
  public String asDeclaration();

  /**
   * we can get the import line for this package
   * @return the import line
   */
  public String asImport();

  /**
   * it is possible that we are asked for the jar,zip structure
   * in which case we output a dir structure .e.g. com/example/schema/...
   * @return the package as a directory path
   */
  public String asDirStructure();
}
