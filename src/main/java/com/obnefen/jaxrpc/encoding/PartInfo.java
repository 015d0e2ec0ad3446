package com.obnefen.jaxrpc.encoding;

/**
 * Describes one part in a SOAP message.
 * A part is defined by a WSDL description using
 * the definition message/part. 
 */
public interface PartInfo {

    public javax.xml.namespace.QName getName();

    public javax.xml.namespace.QName getXmlType();

    public Class getClassType();

    public com.obnefen.jaxrpc.wsdl.javatypes.Type getJavaType();

    /**
     * May be null; document-style request parts always return null.
     */
    public javax.xml.rpc.ParameterMode getParameterMode();
}
