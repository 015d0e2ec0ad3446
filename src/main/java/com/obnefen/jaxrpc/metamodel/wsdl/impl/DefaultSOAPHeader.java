/*
 * Models a soap:header extension: use, namespace, encoding styles, and the message QName and part
 * name it points to, plus nested header faults. The scalar fields are stored exactly as given.
 * Each non-null header fault goes into a local list and is also registered as a child model
 * element, and getHeaderFault copies that list into a new array.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeader;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeaderFault;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * soap:header; its header faults keep the order they were added in.
 */
public class DefaultSOAPHeader extends AbstractNamespace implements WSDLSOAPHeader {

    protected String use;
    protected String namespace;
    /**
     * Unlike headerFaults, this starts null and is replaced whole by setEncodingStyles; the list
     * the caller passes is stored, not copied.
     */
    protected List encodingStyles;
    protected QName message;
    protected String part;
    protected List headerFaults = new ArrayList();

    public void setUse(String use) {
        this.use = use;
    }

    public String getUse() {
        return use;
    }

    public void setEncodingStyles(List encodingStyles) {
        this.encodingStyles = encodingStyles;
    }

    public List getEncodingStyles() {
        return encodingStyles;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setMessage(QName message) {
        this.message = message;
    }

    public QName getMessage() {
        return message;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getPart() {
        return part;
    }

    public void addHeaderFault(WSDLSOAPHeaderFault headerFault) {
        // A null fault is dropped, so the array from getHeaderFault never holds null.
        if (headerFault != null) {
            headerFaults.add(headerFault);
            addModelElement(headerFault);
        }
    }

    public WSDLSOAPHeaderFault[] getHeaderFault() {
        // The typed array is sized to the list, so a header without faults gives a zero-length
        // array, not null.
        WSDLSOAPHeaderFault[] result = new WSDLSOAPHeaderFault[headerFaults.size()];
        headerFaults.toArray(result);
        return result;
    }
}
