/*
 * Carries per-message serialization state and finds, or creates on demand, the SOAP serializer for
 * a Java type and XML type pair. Serializers are kept in the type mapping that the current
 * encoding style selects; a missing pair is filled by building a factory holding one serializer,
 * chosen from the kind of Type description. The context also holds the DeferredSerializations map
 * used by encoded beans and passes MIME attachments on to the OperationInfo given at construction.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.OperationInfo;
import com.obnefen.jaxrpc.encoding.PartInfo;
import com.obnefen.jaxrpc.encoding.SerializationDeserializationContext;
import com.obnefen.jaxrpc.maps.DeferredSerializations;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.wsdl.javatypes.ArrayType;
import com.obnefen.jaxrpc.wsdl.javatypes.ExceptionClass;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.MimeType;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;
import com.obnefen.jaxrpc.wsdl.javatypes.std.AbstractEnumerationClass;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.SerializationContext;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.log4j.Category;

public class SOAPSerializationContext extends SerializationDeserializationContext
    implements SerializationContext, SerializerLookup
{
    private static final Category log = Category.getInstance( SOAPSerializationContext.class );

    /**
     * Null until setDeferredSerializations is called; encoded bean serializers read it through
     * getDeferredSerializations.
     */
    private DeferredSerializations map;
    private String encodingStyle;
    private OperationInfo messageInfo;
    /**
     * Holds HEADER or BODY as set by the caller; this class only stores and returns it.
     */
    private int messagePartType;

    public static final int HEADER = 1;
    public static final int BODY = 2;

    public void setDeferredSerializations( DeferredSerializations m )
    {
        map = m;
    }

    public SOAPSerializationContext( TypeRepository typeRepository, OperationInfo messageInfo ) 
    {
        super( typeRepository );
        this.messageInfo = messageInfo;
    }

    public DeferredSerializations getDeferredSerializations()
    {
        return map;
    }

    public SOAPSerializer findSerializer( PartInfo info, boolean isLiteral )
    {
        Class javaType = info.getClassType();
        QName xmlType = info.getXmlType();
        Type typeInfo = info.getJavaType();

        return findSerializer( javaType, xmlType, typeInfo, isLiteral );
    }

    public SOAPSerializer findSerializer( Class javaType, QName xmlType, Type typeInfo, boolean isLiteral )
    {
        TypeMapping tm = getTypeMappingRegistry().getTypeMapping( encodingStyle );
        SOAPSerializerFactory sf = (SOAPSerializerFactory) tm.getSerializer(
            javaType, xmlType );
        // With no factory yet, one is registered and the lookup repeats, which then finds the new
        // factory and returns its serializer for the requested mode.
        if( sf == null ) {
            if( log.isDebugEnabled() ) {
                log.debug( "Could not find serializer for: " + javaType + " - " + xmlType );
            }
            registerNewTypeMapping( javaType, xmlType, typeInfo, isLiteral );
            return findSerializer( javaType, xmlType, typeInfo, isLiteral );
        }
        return sf.getSerializer( isLiteral );
    }

    private void registerNewTypeMapping( Class javaType, QName xmlType, Type typeInfo, boolean isLiteral )
    {
        TypeMapping tm = getTypeMappingRegistry().getTypeMapping( encodingStyle );

        SOAPSerializerFactory sf = new SOAPSerializerFactory();
        SOAPSerializer serializer = null;
        // The first matching instanceof check decides the serializer, so a type matching several
        // checks gets the earliest one; anything not recognised is treated as a simple type.
        if( typeInfo instanceof ArrayType ) {
            if( isLiteral ) {
                serializer = new ArrayTypeLiteralSOAPSerializer( javaType, xmlType );
            }
            else {
                serializer = new ArrayTypeEncodedSOAPSerializer( javaType, xmlType );
            }
        }
        else if( typeInfo instanceof ExceptionClass ) {
            if( log.isDebugEnabled() ) {
                log.debug( "Creating exception serializer: " + javaType + " - " + xmlType );
            }
            if( isLiteral ) {
                serializer = new ExceptionLiteralSerializer( javaType, xmlType );
            }
            else {
                serializer = new ExceptionEncodedSerializer( javaType, xmlType );
            }
        }
        else if( typeInfo instanceof JavaBeanClass ) {
            if( isLiteral ) {
                serializer = new JavaBeanLiteralSOAPSerializer( javaType, xmlType );
            }
            else {
                serializer = new JavaBeanEncodedSOAPSerializer( javaType, xmlType );
            }
        }
        else if( typeInfo instanceof MimeType ) {
            // MIME types use one serializer class for both modes, but it is still stored only
            // under the requested mode.
            serializer = new MimeTypeSOAPSerializer( javaType, xmlType );
        }
        else if( typeInfo instanceof AbstractEnumerationClass ) {
            if( log.isDebugEnabled() ) {
                log.debug( "Creating enumeration serializer: " + javaType + " - " + xmlType );
            }
            if( isLiteral ) {
                serializer = new EnumerationLiteralSerializer( javaType, xmlType );
            }
            else {
                serializer = new EnumerationEncodedSerializer( javaType, xmlType );
            }
        }
        else {
            serializer = new SimpleTypeSOAPSerializer( javaType, xmlType, isLiteral );
        }
        sf.addSerializer( serializer, isLiteral );
        // Registering keeps any deserializer already mapped to the pair, so only the serializer
        // side changes.
        tm.register( javaType, xmlType, sf, tm.getDeserializer( javaType, xmlType ) );
    }

    public String getEncodingStyle()
    {
        return encodingStyle;
    }

    public void setEncodingStyle( String level )
    {
        encodingStyle = level;
    }

    public int getMessagePartType() 
    {
        return messagePartType;
    }

    public void setMessagePartType( int i ) 
    {
        this.messagePartType = i;
    }

    public int getMimeID( Object value ) 
    {
        // Equal hash codes give equal ids, and null gives 0.
        if( value != null ) {
            return value.hashCode();
        }
        return 0;
    }

    public void addMimePart( Type typeInfo, Object value ) 
    {
        // The type must be a MimeType, as it is when MimeTypeSOAPSerializer calls this method.
        messageInfo.addMimePart( (MimeType) typeInfo, value );
    }
}
