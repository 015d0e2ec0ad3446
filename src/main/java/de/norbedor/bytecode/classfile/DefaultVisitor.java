package de.norbedor.bytecode.classfile;

import org.apache.bcel.classfile.DescendingVisitor;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Visitor;

/**
 * 
 * The <tt>DefaultVisitor</tt> visits an instance of class <tt>JavaClass</tt>
 * by passing it, together with its items, to an instance of a class
 * implementing <tt>Visitor</tt>. The traversal is inherited from
 * <tt>DescendingVisitor</tt>.
 */
public class DefaultVisitor extends DescendingVisitor
{
  /**
   * Creates a new instance of DefaultVisitor.
   * @param _clazz the class to visit
   * @param _visitor the visitor applied to the class and its items
   */
  public DefaultVisitor(JavaClass _clazz, Visitor _visitor)
  {
    // All traversal and visiting is inherited from DescendingVisitor; this subclass adds no
    // behaviour of its own.
    super(_clazz, _visitor);
  }
}
