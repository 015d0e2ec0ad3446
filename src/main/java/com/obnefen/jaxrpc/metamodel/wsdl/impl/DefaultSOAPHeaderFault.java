/*
 * Holds the attributes of a soap:headerfault: use, namespace, encoding styles, and the message
 * QName and part name it points to. Every field starts null and each setter simply replaces it;
 * unlike DefaultSOAPHeader, it registers no child elements.
 */
package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPHeaderFault;

import java.util.List;

import javax.xml.namespace.QName;

public class DefaultSOAPHeaderFault extends AbstractModelElement implements WSDLSOAPHeaderFault {

    protected String use;
    protected String namespace;
    /**
     * Starts null; setEncodingStyles stores the list the caller passes rather than a copy.
     */
    protected List encodingStyles;
    protected QName message;
    protected String part;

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
}
