package com.obnefen.jaxrpc.metamodel;

/**
 * Declares a namespace prefix and its XML value
 */
public interface NamespaceDefinition extends ModelElement{

    /**
     * The value holds the XML namespace that the prefix stands for.
     */
    public void setPrefix(String prefix);

    public String getPrefix();

    public void setValue(String value);

    public String getValue();

}
