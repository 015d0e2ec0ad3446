package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

/**
 * Writes a JavaBean in literal style: its attributes and properties go directly inside the
 * parameter element with no ids or deferred bodies, and a null value becomes an element with
 * xsi:nil="true".
 */
public class JavaBeanLiteralSOAPSerializer extends JavaBeanSOAPSerializer
{
	private static final Category log = Category.getInstance(ArrayTypeSOAPSerializer.class);

	public JavaBeanLiteralSOAPSerializer( Class javaType, QName xmlType )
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

		if( value != NullValue.getInstance() ) {
			serializeAttributes( value, xw, context, type );
			serializeProperties( value, xw, context, type );
		}
		else {
			xw.writeAttribute( "nil", "http://www.w3.org/2001/XMLSchema-instance", "true" );
		}
		xw.endElement();
	}
	
	/**
	 * Literal beans are written inline by serialize, so this only logs an error and writes
	 * nothing.
	 */
	public void finishSerialization( Object value, XMLWriter xw, SOAPSerializationContext context, Type type )
	{
		log.error( "finishSerialization called on literal Bean" );
	}
}
