package com.obnefen.jaxrpc.util.locator;

import org.xml.sax.InputSource;

/**
 * Finds a WSDL document and the documents it imports (WSDL imports, schema imports and includes),
 * the way javax.wsdl.xml.WSDLLocator does; Obnefen2WSDL4JLocatorBridge hands one to wsdl4j.
 */
public interface Locator {

    /**
     * The WSDL document itself, or null when it cannot be read.
     */
    public InputSource getBaseInputSource();

    public String getBaseURI();

    /**
     * importLocation is resolved against parentLocation unless it is absolute. Returns null when
     * the document cannot be read.
     */
    public InputSource getImportInputSource(String parentLocation, String importLocation);

    /**
     * The resolved URI of the document last returned by getImportInputSource; the base URI before
     * any import was read.
     */
    public String getLatestImportURI();

    public boolean baseInputSourceExists();

    /**
     * Closes every stream this locator opened.
     */
    public void close();
}
