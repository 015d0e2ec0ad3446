/*
 * Wraps a Java access modifier keyword as a named entity, accepting public, private, protected or
 * the empty string, case-insensitively, and prints it ready to precede the next token.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.Modifier;

public class ModifierImpl extends Base implements Modifier {

  public ModifierImpl(String name) {
    super(name);
  }

  public boolean validate() {
    if (getName() == null) {
      return false;
    } else if (
      ! getName().equalsIgnoreCase("public")
        && ! getName().equalsIgnoreCase("private")
        && ! getName().equalsIgnoreCase("protected")
        && ! getName().equalsIgnoreCase("")) {
      return false;
    }

    // Modifier is valid
    return true;

  }

  public String toString() {
    if (getName().equalsIgnoreCase("")) {
      return "";
    }
    // The trailing space lets the result sit directly before the next token, e.g. "public "; the
    // empty modifier prints nothing, so no stray space appears.
    return new StringBuffer(getName()).append(" ").toString();
  }

}
