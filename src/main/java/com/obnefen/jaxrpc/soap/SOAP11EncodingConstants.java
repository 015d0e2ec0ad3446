package com.obnefen.jaxrpc.soap;

/**
 * Class that provides constants related to SOAP 1.1 encoding
 *
 */
public class SOAP11EncodingConstants {
    
    /**
     * The encodingStyle attribute information item URI for SOAP 1.1.
     */
    public static String encodingStyleURI = "http://schemas.xmlsoap.org/soap/encoding/";
    
}
