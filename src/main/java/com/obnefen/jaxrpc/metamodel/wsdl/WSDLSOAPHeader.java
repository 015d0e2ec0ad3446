/*
 * Describes a soap:header: its use, encoding styles and namespace, the message QName and part name
 * that supply its content, and its header faults.
 */
package com.obnefen.jaxrpc.metamodel.wsdl;

import com.obnefen.jaxrpc.metamodel.Namespace;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * soap:header of a binding input or output, with its header faults.
 */
public interface WSDLSOAPHeader extends Namespace {

    public void setUse(String use);

    public String getUse();

    public void setEncodingStyles(List encodingStyles);

    public List getEncodingStyles();

    public void setNamespace(String namespace);

    public String getNamespace();

    public void setMessage(QName message);

    /**
     * The message is a QName, while the part is a plain name within that message.
     */
    public QName getMessage();

    public void setPart(String part);

    public String getPart();

    public void addHeaderFault(WSDLSOAPHeaderFault headerFault);

    public WSDLSOAPHeaderFault[] getHeaderFault();
}
