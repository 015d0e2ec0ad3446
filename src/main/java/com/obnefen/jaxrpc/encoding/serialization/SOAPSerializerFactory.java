package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.SerializerFactoryConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.encoding.Serializer;
import javax.xml.rpc.encoding.SerializerFactory;

/**
 * Holds up to two serializers for one type pair: index 0 encoded, index 1 literal.
 */
public class SOAPSerializerFactory implements SerializerFactory, SerializerFactoryConstants 
{
    protected List mechanisms;
    protected SOAPSerializer[] soapSerializers;

    // Constructor
    //
    public SOAPSerializerFactory()
    {
        this.mechanisms = new ArrayList();
        this.mechanisms.add( "SAX" );

        this.soapSerializers = new SOAPSerializer[MAXSERIALIZERTYPES];
    }

    // addSerializer() is only available internally on this class
    // The idea is that it simply should not be possible to replace
    // the serializers known to this factory.
    //
    private void addSerializer( SOAPSerializer soapSerializer, byte serializerType ) 
    {
        // If mech spec != "SAX" -> throw JAXRPCEncodingException
        // else set serializers[] at index = serializerType
        if( soapSerializer != null ) {
            if( "SAX".equals( soapSerializer.getMechanismType() ) ) {
                if( ( serializerType >= 0 ) && ( serializerType < MAXSERIALIZERTYPES ) ) {
                    // Adding again for the same index replaces the earlier serializer.
                    soapSerializers[ serializerType ] = soapSerializer;
                }
                else {
                    throw new JAXRPCEncodingException( 
                        "The specified serializer type [" + serializerType + "] is unsupported" );
                }
            }
            else {
                throw new JAXRPCEncodingException( 
                    "The specified serializer supports the " + soapSerializer.getMechanismType() + 
                    " mechanism, while this factory only accepts: " + "SAX" );
            }
        }
        else {
            throw new JAXRPCEncodingException( "Cannot add null serializer to SerializerFactory" );
        }
    }

    public SOAPSerializer getSerializer( boolean isLiteral )
    {
        // Gives null if that mode was never added.
        int serializerType = ( isLiteral == true ) ? LITERALNUM : ENCODEDNUM;

        if( ( serializerType >= 0 ) && ( serializerType < MAXSERIALIZERTYPES ) ) {
            return soapSerializers[ serializerType ];
        }
        else {
            throw new JAXRPCEncodingException( 
                "The specified serializer type [" + serializerType + "] is unsupported" );
        }
    }

    // getSerializerAs returns the encoded Serializer
    // if mechType is not equal to "SAX" we throw an unsupported exception
    public Serializer getSerializerAs( String mechType ) 
    {
        Serializer s = null;
        if( ! "SAX".equals( mechType ) ) {
            throw new JAXRPCEncodingException( "Unsupported mechamism type: " + mechType );
        }
        else {
            // Null if only a literal serializer was added.
            s = soapSerializers[ ENCODEDNUM ];
        }
        return s;
    }

    public Iterator getSupportedMechanismTypes() 
    {
        return mechanisms.iterator();
    }

    /**
     * Converts the flag to a slot index, literal 1 and encoded 0, for the private checked add.
     */
    public void addSerializer( SOAPSerializer soapSerializer, boolean isLiteral )
    {
        addSerializer( soapSerializer, ( isLiteral == true ) ? LITERALNUM : ENCODEDNUM );
    }
}
