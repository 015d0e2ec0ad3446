package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.util.JAXRPCQName;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Serializer;

/**
 * Abstract Class for the implementation of SOAP serializers.
 * 
 */
public abstract class SOAPSerializer implements Serializer
{
    // The Java type and XML type for which this serializer is implemented.
    //
    protected Class javaType;
    protected QName xmlType;

    /**
     * True for literal, false for SOAP-encoded; bean serializers pass it on when finding
     * serializers for nested values.
     */
    protected abstract boolean isLiteral();

    public SOAPSerializer( Class javaType, QName xmlType )
    {
        this.javaType = javaType;
        this.xmlType = xmlType;
    }

    /**
     * Writes one element named paramName in namespace. In the bean serializers a missing value
     * arrives as NullValue, not null.
     */
    public abstract void serialize( String paramName, String namespace, Object value,
                                    XMLWriter xw, SOAPSerializationContext context, Type type );

    // finishSerialization is used to serialize the deferred serializations in
    // encoded serialization.
    //
    public abstract void finishSerialization( Object value, XMLWriter xw, 
                                              SOAPSerializationContext context, Type type );

    /**
     * "SAX" is the only mechanism; SOAPSerializerFactory rejects a serializer reporting any other.
     */
    public String getMechanismType() 
    {
        return "SAX";
    }

    /**
     * Returns the namespace only for a qualified JAXRPCQName. A plain QName or null gives null,
     * which means unqualified.
     */
    public static String getURI( QName xmlName )
    {
        if( xmlName != null && xmlName instanceof JAXRPCQName ) {
            JAXRPCQName qname = (JAXRPCQName) xmlName;
            if( qname.isQualified() ) {
                return xmlName.getNamespaceURI();
            }
        }
        return null;
    }
}
