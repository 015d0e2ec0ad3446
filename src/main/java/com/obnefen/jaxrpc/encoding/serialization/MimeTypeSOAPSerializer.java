/*
 * Writes a MIME attachment parameter as an empty element whose href is a cid: reference, then
 * hands the value to the context, which adds it as a MIME part of the operation.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Serializer for MimeTypes.
 *
 */
public class MimeTypeSOAPSerializer extends SOAPSerializer
{
	private static final Category log = Category.getInstance( MimeTypeSOAPSerializer.class );

	public MimeTypeSOAPSerializer( Class javaType, QName xmlType )
	{
		super( javaType, xmlType );
	}

	protected boolean isLiteral()
	{
		return true;
	}

	public void serialize( String paramName, String namespace, Object value, 
        XMLWriter xw, SOAPSerializationContext context, Type type )
	{
		xw.startElement( namespace, paramName );
		// The id comes from the context, e.g. a value with hash code 42 gives href="cid:42".
		int id = context.getMimeID( value );
		xw.writeAttribute( "href", "cid:" + id );
		xw.endElement();
		
		context.addMimePart( type, value );
	}
	
	public void finishSerialization( Object value, XMLWriter xw, SOAPSerializationContext context, Type type )
	{
		// Not implemented
		
		log.error( "finishSerialization should never be called on " + this.getClass().getName() );
	}
}
