package com.obnefen.jaxrpc.soap;

/**
 * The SOAP versions, compared by identity. Only SOAP 1.1 is supported.
 */
public class SOAPVersion {

    public static final SOAPVersion SOAP_11 = new SOAPVersion("1.1");

    protected String version;

    private SOAPVersion(String version) {
        this.version = version;
    }

    public String toString() {
        return version;
    }
}
