/*
 * Method model over either a reflective Method or a Constructor. Every getter forwards to a
 * delegate chosen by the constructor that was used, and setters for reflected facts throw
 * UnsupportedOperationException. Only the body text is stored here. It renders Java source text:
 * asAbstract ends the signature with a semicolon, and asImplemented wraps the stored body in
 * braces. Stub builders set that body before the class is written out.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.ClassType;
import com.obnefen.jaxrpc.wsdl.javatypes.Method;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.PrimitiveTypeImpl;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

public class ReflectionMethod implements Method {

  protected ReflectionMethodDelegate delegate;
  private String body;

  /**
   * A Method gets the method delegate and a Constructor gets the constructor delegate. The choice
   * is fixed for the object's lifetime.
   */
  public ReflectionMethod(java.lang.reflect.Method baseMethod) {
    delegate = new ReflectionMethodMethodDelegate(baseMethod);
  }

  public ReflectionMethod(Constructor baseConstructor) {
    delegate = new ReflectionConstructorDelegate(baseConstructor);
  }

  public String asAbstract() {
    StringBuffer stringBuffer = firstPart();
    stringBuffer.append(";");
    return stringBuffer.toString();
  }

  /**
   * A null body still gives an empty block, "{\n\n}", after the signature.
   */
  public String asImplemented() {
    StringBuffer stringBuffer = firstPart();
    stringBuffer.append(" {\n");
    if (this.body != null)
      stringBuffer.append(this.body);
    stringBuffer.append("\n}");
    return stringBuffer.toString();
  }

  /**
   * Assembles, in order: the modifier name, a space, "static " if the member is static, then the
   * return type and a space for non-constructors, then the name, the parenthesized parameters and
   * any throws clause.
   */
  public StringBuffer firstPart() {

    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(this.getModifier().getName());
    stringBuffer.append(" ");
    if (this.isStatic()) {
      stringBuffer.append("static ");
    }

    // constructors have no return type
    Type returnType = this.getReturnType();
    String returnTypeAsString = null;
    // Primitive return types are rendered through asFullyQualifiedName(false), and every other
    // type through the plain asFullyQualifiedName.
    if (returnType instanceof PrimitiveTypeImpl) {
      returnTypeAsString = ((PrimitiveTypeImpl) returnType).asFullyQualifiedName(false);
    } else if (returnType != null) {
      returnTypeAsString = returnType.asFullyQualifiedName();
    }

    // Constructors skip the return type entirely. This check also keeps a null return type from
    // being appended as the text "null".
    if (!this.isConstructor()) {
      stringBuffer.append(returnTypeAsString);
      stringBuffer.append(" ");
    }

    stringBuffer.append(this.getName());
    stringBuffer.append("(");
    stringBuffer.append(this.getParameterList());
    stringBuffer.append(")");

    stringBuffer.append(this.getExceptionsList());
    return stringBuffer;
  }

  /**
   * Each Parameter's toString is joined with ", ", so two parameters give "a, b". getParameters is
   * called twice, so the delegate builds its list twice.
   */
  protected String getParameterList() {

    if (this.getParameters().size() == 0) {
      return "";
    }

    StringBuffer stringBuffer = new StringBuffer();
    Iterator iter = this.getParameters().iterator();
    boolean first = true;
    while (iter.hasNext()) {
      Parameter element = (Parameter) iter.next();
      if (!first) {
        stringBuffer.append(", ");
      }
      stringBuffer.append(element.toString());
      first = false;
    }
    return stringBuffer.toString();
  }

  /**
   * Returns an empty string when nothing is declared. Otherwise it returns " throws " followed by
   * the fully qualified exception names joined with ", ", for example " throws
   * java.io.IOException, java.lang.Exception".
   */
  protected String getExceptionsList() {
    if (this.getException().size() == 0) {
      return "";
    }
    StringBuffer stringBuffer = new StringBuffer();
    Iterator iter = this.getException().iterator();
    boolean first = true;
    stringBuffer.append(" throws ");
    while (iter.hasNext()) {
      ClassType element = (ClassType) iter.next();
      if (!first) {
        stringBuffer.append(", ");
      }
      stringBuffer.append(element.asFullyQualifiedName());
      first = false;
    }
    return stringBuffer.toString();
  }

  public void setReturnType(Type returnType) {
    throw new UnsupportedOperationException("");
  }

  public Type getReturnType() {
    return delegate.getReturnType();
  }

  public void addParameter(Parameter parameter) {
    throw new UnsupportedOperationException("");
  }

  public List getParameters() {
    return delegate.getParameters();
  }

  public void addException(ClassType exception) {
    throw new UnsupportedOperationException("");
  }

  public List getException() {
    return delegate.getException();
  }

  public void setModifier(Modifier modifier) {
    throw new UnsupportedOperationException("");
  }

  public Modifier getModifier() {
    return delegate.getModifier();
  }

  /**
   * The body is plain text placed between the braces by asImplemented. The stub builders set it to
   * a return statement.
   */
  public void setBody(String body) {
    this.body = body;
  }

  public String getBody() {
    return this.body;
  }

  public void setConstructor(boolean constructor) {
    throw new UnsupportedOperationException("");
  }

  public boolean isConstructor() {
    return delegate.isConstructor();
  }

  public void setStatic(boolean _static) {
    throw new UnsupportedOperationException("");
  }

  public boolean isStatic() {
    return delegate.isStatic();
  }

  public boolean validate() {
    // A method read by reflection exists, so it is valid.
    return true;
  }

  public void setValidateErrorMessage(String message) {
  }

  public String getValidateErrorMessage() {
    return null;
  }

  public void addOutputLine(String outputLine) {
  }

  public String getName() {
    return delegate.getName();
  }
  
  public void setName(String name) {
    throw new UnsupportedOperationException("");
  }
}
