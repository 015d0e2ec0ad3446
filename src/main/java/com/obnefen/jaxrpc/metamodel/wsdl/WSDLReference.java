package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

import javax.xml.namespace.QName;

/**
 * Reference from one WSDL element to another by QName.
 */
public interface WSDLReference extends ModelElement {

    public void setQName(QName qname);

    public QName getQName();
}
