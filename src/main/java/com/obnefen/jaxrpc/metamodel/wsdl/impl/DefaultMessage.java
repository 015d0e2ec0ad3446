package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLMessage;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Message with its parts in the order they were added. Parts are not keyed by name, so a part may
 * be named after it is added.
 */
public class DefaultMessage extends AbstractNamespace implements WSDLMessage {

    protected QName qname;
    protected List parts = new ArrayList();

    public void setQName(QName qname) {
        this.qname = qname;
    }

    public QName getQName() {
        return qname;
    }

    public void addPart(WSDLPart part) {
        if (null != part) {
            parts.add(part);
            addModelElement(part);
        }
    }

    public WSDLPart[] getParts() {
        WSDLPart[] result = new WSDLPart[parts.size()];
        parts.toArray(result);
        return result;
    }

    public Collection getPartCollection() {
        return parts;
    }
}
