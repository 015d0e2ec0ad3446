/*
 * Init parameter for a JAX-RPC handler that adds one string value to the inherited namespace;
 * accept visits it and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultJAXRPCHandlerInitParam extends AbstractXMLNamespaceAwareNamespace implements JAXRPCHandlerInitParam {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }
    protected String value;

    public void setValue(String value) {

        this.value = value;
    }

    public String getValue() {

        return this.value;
    }
}
