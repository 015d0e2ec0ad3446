package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLReference;

import javax.xml.namespace.QName;

/**
 * Names another WSDL element by its QName; the owner resolves it.
 */
public class DefaultReference extends AbstractModelElement implements WSDLReference {

    protected QName qname;

    public void setQName(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }
}
