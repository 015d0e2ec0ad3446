/*
 * Holds one configuration property: its Java type, its value and a binding word that decides how
 * the value is rendered as text; accept visits only this element, so a visitor sees it as a leaf.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultConfigProperty extends AbstractModelElement implements ConfigProperty {
    protected Class  type;
    protected Object value;
    protected String binding = "value";

    public DefaultConfigProperty() {
    }

    public void setType(Class type) {
        this.type = type;
    }

    public Class getType() {
        return type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
    }

    public void setBinding(String string) {
        binding = string;
    }
    
    public String getBinding() {
        return binding;
    }
    
    /**
     * Binding "none" gives "<NONE>" and "null" gives "<NULL>"; any other binding, including the
     * default "value", gives String.valueOf of the value, so a null value under "value" prints as
     * "null".
     */
    protected String asStringValue() {
        return "none".equals(getBinding()) 
            ? "<NONE>" 
            : ("null".equals(getBinding()) ? "<NULL>" : String.valueOf(getValue()));
    }
}
