package com.obnefen.jaxrpc.util;

import javax.xml.namespace.QName;

/**
 * A QName that also records whether elements of this name are written namespace qualified (the
 * schema's elementFormDefault). Equality is that of QName, so the flag does not take part in map
 * lookups.
 */
public class JAXRPCQName extends QName {

    protected boolean qualified;

    public JAXRPCQName(QName qname, boolean qualified) {
        super(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix());
        this.qualified = qualified;
    }

    public JAXRPCQName(String namespaceURI, String localPart, boolean qualified) {
        super(namespaceURI, localPart);
        this.qualified = qualified;
    }

    public boolean isQualified() {
        return qualified;
    }
}
