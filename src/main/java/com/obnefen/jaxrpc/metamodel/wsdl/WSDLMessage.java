package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Message with its parts in declaration order.
 */
public interface WSDLMessage extends Namespace {

    public void setQName(QName qname);

    public QName getQName();

    public void addPart(WSDLPart part);

    public WSDLPart[] getParts();

    /**
     * The parts as a live, ordered collection.
     */
    public Collection getPartCollection();
}
