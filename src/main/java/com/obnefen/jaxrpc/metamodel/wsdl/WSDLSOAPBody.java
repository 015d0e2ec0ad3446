package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

import java.util.List;

/**
 * soap:body of a binding input or output.
 */
public interface WSDLSOAPBody extends ModelElement {

    public void setUse(String use);

    public String getUse();

    /**
     * The list holds the encoding style URIs as Strings.
     */
    public void setEncodingStyles(List encodingStyles);

    public List getEncodingStylesList();

    public void addEncodingStyle(String encodingStyle);

    public void setNamespace(String namespace);

    public String getNamespace();
}
