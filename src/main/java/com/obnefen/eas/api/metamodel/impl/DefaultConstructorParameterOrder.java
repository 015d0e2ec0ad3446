/*
 * Keeps an ordered list of element names for a constructor's parameters, as a namespace element
 * whose accept visits it before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ConstructorParameterOrder;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

import java.util.LinkedList;

public class DefaultConstructorParameterOrder extends AbstractXMLNamespaceAwareNamespace implements ConstructorParameterOrder {
    protected LinkedList elementNames = new LinkedList();

    public DefaultConstructorParameterOrder() {
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        visitChildren(visitor);
    }

    /**
     * Appends at the end, so the order of calls is the order of names; duplicates are kept.
     */
    public void addElementName(String elementName) {
        elementNames.addLast(elementName);
    }

    public String[] getElementNames() {
        return (String[])elementNames.toArray(new String[0]);
    }
}
