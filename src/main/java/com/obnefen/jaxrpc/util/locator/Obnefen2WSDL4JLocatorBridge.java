/*
 * Adapts a Locator to wsdl4j's WSDLLocator. Each call is passed unchanged to the wrapped locator,
 * so its null returns and its import-URI tracking reach wsdl4j as they are.
 */
package com.obnefen.jaxrpc.util.locator;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Hands a Locator to wsdl4j.
 */
public class Obnefen2WSDL4JLocatorBridge implements WSDLLocator {

    protected Locator locator;

    public Obnefen2WSDL4JLocatorBridge(Locator locator) {
        this.locator = locator;
    }

    public InputSource getBaseInputSource() {
        return locator.getBaseInputSource();
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation) {
        return locator.getImportInputSource(parentLocation, importLocation);
    }

    public String getBaseURI() {
        return locator.getBaseURI();
    }

    /**
     * The locator keeps only the URI of the last import it read, so this is meaningful right after
     * getImportInputSource.
     */
    public String getLatestImportURI() {
        return locator.getLatestImportURI();
    }

    public void close() {
        locator.close();
    }
}
