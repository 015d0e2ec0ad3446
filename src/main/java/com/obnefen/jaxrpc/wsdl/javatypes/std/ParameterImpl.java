/*
 * Pairs a name with a Type and a nilable flag, and prints the pair as a Java parameter declaration
 * of type then name.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

public class ParameterImpl extends Base implements Parameter {

  private boolean nilable;

  protected Type type;

  public  ParameterImpl(String name) {
    super(name);
  }

  public ParameterImpl(String name, Type type) {
    this(name);
    setType(type);
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String toString() {
    // A primitive prints as its wrapper class when nilable, since a primitive cannot hold null: an
    // int parameter x prints as "int x", or "java.lang.Integer x" when nilable.
    if (type instanceof PrimitiveTypeImpl) {
      return new StringBuffer(String.valueOf(((PrimitiveTypeImpl)type).asFullyQualifiedName(isNilable()))).append(" ").append(getName()).toString();
    } else {
      // String.valueOf turns a null qualified name into the text null.
      return new StringBuffer(String.valueOf(type.asFullyQualifiedName())).append(" ").append(getName()).toString();
    }
  }


  public boolean isNilable() {
    return this.nilable;
  }

  public void setNilable(boolean value) {
    this.nilable = value;
  }


}
