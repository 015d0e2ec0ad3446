/*
 * Base for named code-model entities, holding the name and the last validation error. `validate`
 * fails only for a null or empty name and then stores a message, which stays until overwritten.
 * `toString` returns the name, and `addOutputLine` prints to standard output.
 */
package com.obnefen.jaxrpc.wsdl.javatypes.std;

import com.obnefen.jaxrpc.wsdl.javatypes.Entity;

public abstract class Base implements Entity {

    protected String name;

    protected String validateErrorMessage;

    public Base(String name) {
        this.name = name;
    }

    public boolean validate() {
        if (name == null || name.length() == 0) {
            setValidateErrorMessage(
                    "A null value or an empty string was specified as name for an entity");
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public void setValidateErrorMessage(String message) {
        validateErrorMessage = message;
    }

    public String getValidateErrorMessage() {
        return validateErrorMessage;
    }

    public void addOutputLine(String outputLine) {
        System.out.println(outputLine);
    }

    public String toString() {
        return getName();
    }

    public void setName(final String name) {
        this.name = name;
    }
}
