/*
 * Shared base for entities backed by a java.lang.Class, giving them a short name, validation
 * against a null class, and name-based toString.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.refectionbased;

import com.obnefen.jaxrpc.wsdl.javatypes.Entity;

abstract public class ClassBase implements Entity {

  protected Class _class;
  protected String validateErrorMessage;

  public ClassBase(Class _class) {
    this._class = _class;
  }

  /**
   * A null class is the only case this check rejects. When it does, it stores a message that
   * getValidateErrorMessage returns afterwards.
   */
  public boolean validate() {
    if (_class == null) {
      this.setValidateErrorMessage("The specified class was null");
      return false;
    }

    return true;
  }

  /**
   * Keeps the text after the last dot, so "java.util.List" becomes "List". A nested class keeps
   * its binary form, so "java.util.Map$Entry" becomes "Map$Entry".
   */
  public String getName() {
    String[] parts = _class.getName().split("\\.");
    return parts[parts.length - 1];
  }

  public void setValidateErrorMessage(String message) {
    this.validateErrorMessage = message;
  }

  public String getValidateErrorMessage() {
    return this.validateErrorMessage;
  }

  /**
   * Output lines go straight to standard output and are not stored.
   */
  public void addOutputLine(String outputLine) {
    System.out.println(outputLine);
  }

  public String toString() {
    return getName();
  }

  /**
   * The name always comes from the wrapped class, so it cannot be set.
   */
  public void setName(String name) {
    throw new UnsupportedOperationException("");
  }
}
