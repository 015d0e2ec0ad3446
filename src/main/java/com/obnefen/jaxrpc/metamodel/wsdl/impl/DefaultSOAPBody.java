package com.obnefen.jaxrpc.metamodel.wsdl.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLSOAPBody;

import java.util.ArrayList;
import java.util.List;

public class DefaultSOAPBody extends AbstractModelElement implements WSDLSOAPBody {

    protected String use;
    protected String namespace;
    /**
     * Encoding style URIs, in the order given. wsdl4j hands over null when the attribute is absent.
     */
    protected List encodingStyles = new ArrayList();

    public void setUse(String use) {
        this.use = use;
    }

    public String getUse() {
        return use;
    }

    public void setEncodingStyles(List encodingStyles) {
        this.encodingStyles = encodingStyles;
    }

    public List getEncodingStylesList() {
        return encodingStyles;
    }

    /**
     * Adding after setEncodingStyles(null) starts a new list.
     */
    public void addEncodingStyle(String encodingStyle) {
        if (encodingStyles == null)
            encodingStyles = new ArrayList();
        encodingStyles.add(encodingStyle);
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
