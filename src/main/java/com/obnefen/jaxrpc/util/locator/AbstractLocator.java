package com.obnefen.jaxrpc.util.locator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.xml.sax.InputSource;

/**
 * Keeps the latest import URI and the streams handed out, so close() can close them.
 */
public abstract class AbstractLocator implements Locator {
    private static final Category log = Category.getInstance(AbstractLocator.class.getName());

    protected String latestImportURI;

    protected List openStreams = new ArrayList();

    public String getLatestImportURI() {
        if (latestImportURI == null)
            return getBaseURI();
        return latestImportURI;
    }

    public void close() {
        Iterator iter = openStreams.iterator();
        while (iter.hasNext()) {
            try {
                ((InputStream) iter.next()).close();
            } catch (IOException e) {
                // already closed by the parser
            }
        }
        openStreams.clear();
    }

    /**
     * Wraps the stream with its system id and records it for close(). A null stream gives null.
     */
    protected InputSource createInputSource(InputStream in, String systemId) {
        if (in == null)
            return null;
        openStreams.add(in);
        InputSource inputSource = new InputSource(in);
        inputSource.setSystemId(systemId);
        return inputSource;
    }

    /**
     * True for locations with a URL scheme such as http:, https: or file:.
     */
    protected static boolean isAbsoluteURL(String location) {
        try {
            new URL(location);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Opens an absolute URL, or returns null (logged) when it cannot be read.
     */
    protected InputStream openURL(String location) {
        try {
            return new URL(location).openStream();
        } catch (IOException e) {
            log.warn("Could not read " + location + ": " + e);
            return null;
        }
    }
}
