/*
 * Read-only field model backed by a reflective java.lang.reflect.Field. Type, modifiers and
 * static, final and transient flags are read from reflection on each call, and every setter for
 * them throws UnsupportedOperationException. Only the default value is stored on the wrapper.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Field;
import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.TypeFactory;

public class ReflectionField implements Field {

  protected java.lang.reflect.Field field;
  private String defaultValue;

  public ReflectionField(java.lang.reflect.Field field) {
    this.field = field;
  }

  /**
   * A field counts as nilable exactly when its type is not primitive, so int gives false and
   * Integer gives true.
   */
  public boolean isNilable() {
    return !field.getType().isPrimitive();
  }

  public void setNilable(boolean b) {
    throw new UnsupportedOperationException("");
  }

  public void setType(Type type) {
    throw new UnsupportedOperationException("");
  }

  public Type getType() {
    Class type = field.getType();
    return calculateType(type);
  }

  /**
   * Unwraps only one array level. For int[], the component int becomes a primitive type wrapped in
   * an array type. For int[][], the component int[] is not primitive, so it becomes a
   * ReflectionClass of int[] inside an array type. Non-array types are returned as a primitive
   * type or a ReflectionClass.
   */
  protected Type calculateType(Class baseType) {
    Class type = baseType;
    if (baseType.isArray()) {
      type = baseType.getComponentType();
    }
    Type type2Return;
    if (type.isPrimitive()) {
      type2Return = TypeFactory.createPrimitiveType(type.getName(), null, null);
    } else {
      type2Return = new ReflectionClass(type);
    }

    // The null second argument to createArrayType is passed through as given.
    if (baseType.isArray())
      return TypeFactory.createArrayType(type2Return, null);
    else
      return type2Return;
  }

  public void setModifier(Modifier modifier) {
    throw new UnsupportedOperationException("");
  }

  public Modifier getModifier() {
    return new ReflectionModifier(field.getModifiers());
  }

  public void setStatic(boolean _static) {
    throw new UnsupportedOperationException("");
  }

  public boolean isStatic() {
    return java.lang.reflect.Modifier.isStatic(field.getModifiers());
  }

  public void setFinal(boolean _final) {
    throw new UnsupportedOperationException("");
  }

  public boolean isFinal() {
    return java.lang.reflect.Modifier.isFinal(field.getModifiers());
  }

  public void setTransient(boolean _transient) {
    throw new UnsupportedOperationException("");
  }

  public boolean isTransient() {
    return java.lang.reflect.Modifier.isTransient(field.getModifiers());
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public boolean validate() {
    // TODO implement validate
    return false;
  }

  /**
   * Validation messages and output lines are neither stored nor printed for fields.
   */
  public void setValidateErrorMessage(String message) {
  }

  public String getValidateErrorMessage() {
    return null;
  }

  public void addOutputLine(String outputLine) {
  }

  /**
   * The name comes from the reflective field, so setName below has nothing to change.
   */
  public String getName() {
    return field.getName();
  }

  public void setName(String name) {
    throw new UnsupportedOperationException("");
  }
}
