/*
 * Describes a soap:headerfault with the same use, encoding style, namespace, message and part
 * properties as WSDLSOAPHeader, but it holds no nested faults and is a plain model element rather
 * than a namespace.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.ModelElement;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * soap:headerfault of a soap:header.
 */
public interface WSDLSOAPHeaderFault extends ModelElement {

    public void setUse(String use);

    public String getUse();

    public void setEncodingStyles(List encodingStyles);

    public List getEncodingStyles();

    public void setNamespace(String namespace);

    public String getNamespace();

    public void setMessage(QName message);

    public QName getMessage();

    public void setPart(String part);

    public String getPart();
}
