package com.obnefen.jaxrpc.wsdl.javatypes;

import java.util.List;

/**
 * A named Java type that belongs to a package and carries the classes it extends, its methods and
 * a modifier. Interfaces and Java classes both build on it. asFileSystemPath gives the path that
 * the generated source file is written to.
 */
public interface ClassType extends Type
{
  /**
   * A class (which is represented by a class type) belongs
   * to a package
   * @param p the package to which the ClassType belongs
   */
  public void setPackage(JavaPackage p);

  /**
   * Returns the package to which this class belongs.
   * @return the JavaPackage to which this belongs
   */
  public JavaPackage getPackage();

  /**
   * We can set a List of classes which may be empty, and which
   * this class extends
   * @param l a List of ClassType
   */
  public void setExtends(List l);

  /**
   * We can add a ClassType to this class which this class extends
   * @param ct the class for which this class extends
   */
  public void addExtend(ClassType ct);

  /**
   * We can get the List of Classes for which this class extends
   * @return a List of ClassType classes
   */
  public List getExtends();

  /**
   * Sets the methods of this class
   * @param mlist the methods for this class
   */
  public void setMethods(List mlist);

  /**
   * we can add a method to the class
   * @param m the method to add
   */
  public void addMethod(Method m);

  /**
   * get the List of Method's belonging to this class
   * @return the List of Methods
   */
  public List getMethods();

  /**
   * Sets the modefier of this class type
   * @param m the modifier
   */
  public void setModifier(Modifier m);

  /**
   * Returns the modifier of this class type
   * @return the modifier
   */
  public Modifier getModifier();

  /**
   * Returns the class as a file system path, used when writing
   * out the java file
   */
  public String asFileSystemPath();
}
