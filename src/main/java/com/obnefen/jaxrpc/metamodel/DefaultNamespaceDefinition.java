/*
 * Stores a prefix and its namespace URI as two plain fields, with no checks on either and no link
 * between them beyond this object.
 */
package com.obnefen.jaxrpc.metamodel;

/**
 * A prefix and the XML namespace it stands for.
 */
public class DefaultNamespaceDefinition extends AbstractModelElement implements NamespaceDefinition {

    protected String prefix;
    protected String value;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
