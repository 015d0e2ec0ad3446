package com.obnefen.jaxrpc.soap;

import javax.xml.rpc.JAXRPCException;

/**
 * Class that encapsulates constants and constant properties related to SOAP encoding
 *
 */
public class SOAPEncodingConstants {

    /**
     * SOAP version
     */
    protected SOAPVersion soapVersion;

    /**
     * SOAP encodingStyle URI
     */
    protected String encodingStyleURI;

    /**
     * Constructor
     * @param soapVersion SOAP version
     */
    public SOAPEncodingConstants(SOAPVersion soapVersion) {

        // Only SOAP 1.1 is accepted. Any other version, including null, makes the constructor
        // throw, so no instance exists without its encodingStyle URI set.
        if (soapVersion == SOAPVersion.SOAP_11) {
            this.soapVersion = soapVersion;
            initSOAP11();
        } else {
            throw new JAXRPCException("Unsupported soap version: " + soapVersion);
        }

    }

    /**
     * Initialize SOAP 1.1 specific values
     */
    protected void initSOAP11() {

        encodingStyleURI = SOAP11EncodingConstants.encodingStyleURI;
    }

    /**
     * Get the encodingStyle URI stored in this object.
     * @return URI
     */
    public String getEncodingStyleURI() {

        return encodingStyleURI;
    }
}
