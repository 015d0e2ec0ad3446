/*
 * Writes a JavaBean in SOAP encoded style as a multi-reference value: each occurrence becomes an
 * empty element pointing at an id, and finishSerialization writes the bean body later under that
 * id. The DeferredSerializations map from the context links the two steps, so a repeated object
 * reuses its id rather than getting a second one.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.maps.DeferredSerializations;
import com.obnefen.jaxrpc.util.QNameUtil;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class JavaBeanEncodedSOAPSerializer extends JavaBeanSOAPSerializer
{
    public JavaBeanEncodedSOAPSerializer( Class javaType, QName xmlType )
    {
        super( javaType, xmlType );
    }

    protected boolean isLiteral()
    {
        return false;
    }

    public void serialize( String paramName, String namespace, Object value, 
        XMLWriter xw, SOAPSerializationContext context, Type type )
    {
        DeferredSerializations map = context.getDeferredSerializations();

        xw.startElement( namespace, paramName );
        if( value != NullValue.getInstance() ) {
            int id = map.lookupID( value );
            // An id of 0 means the object is not yet recorded; insertInfo registers it for
            // deferred output and returns its id, e.g. 3, so this element becomes href="#id3".
            if( id == 0 ) {
                id = map.insertInfo( value, context, javaType, xmlType, type );
            }

            xw.writeAttribute( "href", "#id" + id );
        }
        else {
            xw.writeAttribute( "type", 
                "http://www.w3.org/2001/XMLSchema-instance", 
                QNameUtil.asValue( xw.addNamespaceDeclaration( 
                type.getXmlType().getNamespaceURI() ), type.getXmlType() ) );
            xw.writeAttribute( "nil", "http://www.w3.org/2001/XMLSchema-instance", "true" );
        }
        xw.endElement();
    }

    public void finishSerialization( Object value, XMLWriter xw, SOAPSerializationContext context, Type type )
    {
        QName wsdlType = type.getXmlType();
        DeferredSerializations map = context.getDeferredSerializations();

        xw.startElement( wsdlType.getNamespaceURI(), wsdlType.getLocalPart() );
        xw.writeAttribute( "encodingStyle", "http://schemas.xmlsoap.org/soap/envelope/", "http://schemas.xmlsoap.org/soap/encoding/" );
        // This must match the href written by serialize, e.g. id="id3" for href="#id3"; the
        // attributes then go on this start tag before any property elements.
        xw.writeAttribute( "id", "id" + map.lookupID( value ) );
        String namespace = xw.addNamespaceDeclaration( wsdlType.getNamespaceURI() );
        xw.writeAttribute( "type", "http://www.w3.org/2001/XMLSchema-instance", QNameUtil.asValue( namespace, wsdlType ) );
        serializeAttributes( value, xw, context, type );

        serializeProperties( value, xw, context, type );
        xw.endElement();
    }
}
