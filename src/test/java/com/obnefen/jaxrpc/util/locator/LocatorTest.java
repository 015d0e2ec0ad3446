/*
 * Serves a WSDL and the schema it imports from a local HTTP server, or lays them out in a
 * directory, and checks that WSDL4JReader resolves the relative import through each locator. The
 * http test reads once with the server running, then stops it and reads again through a new
 * locator on the same cache directory, so the second read can only succeed from the cache. A
 * locator on a directory that was never filled must report no base source. The directory test also
 * checks which import URI the locator saw last.
 */
package com.obnefen.jaxrpc.util.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.jaxrpc.metamodel.builder.WSDL4JReader;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSchema;
import com.obnefen.util.dir.Volume;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A WSDL whose schema imports another one by a relative location, read from an http URL (with the
 * cache taking over when the server is gone) and from a module directory.
 */
class LocatorTest {

    /**
     * The import location ../xsd/t.xsd is relative to the WSDL's own path, so it resolves to
     * /app/xsd/t.xsd over http and to WEB-INF/xsd/t.xsd in the directory.
     */
    static final String WSDL = "<definitions targetNamespace='urn:w' xmlns='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:t='urn:t' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
        + "<types><xsd:schema targetNamespace='urn:w'><xsd:import namespace='urn:t' schemaLocation='../xsd/t.xsd'/></xsd:schema></types>"
        + "<message name='in'><part name='thing' type='t:Thing'/></message>"
        + "<portType name='P'><operation name='op'><input message='tns:in' xmlns:tns='urn:w'/></operation></portType>"
        + "</definitions>";

    static final String XSD = "<schema targetNamespace='urn:t' xmlns='http://www.w3.org/2001/XMLSchema'>"
        + "<complexType name='Thing'><sequence><element name='name' type='string'/></sequence></complexType></schema>";

    @TempDir
    Path dir;

    /**
     * Passes only if the port type was parsed and the imported schema, found by its namespace,
     * defines Thing.
     */
    void assertImported(WSDLDefinition definition) {
        assertNotNull(definition.findPortType(new QName("urn:w", "P")));
        XSDSchema imported = definition.findXSDSchema("urn:t");
        assertNotNull(imported);
        assertNotNull(imported.getSimpleAndComplexType(new QName("urn:t", "Thing")));
    }

    @Test
    void httpWithCache() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each handler sends the full length in the headers before it writes the body.
        server.createContext("/app/wsdl/s.wsdl", e -> { byte[] b = WSDL.getBytes("UTF-8"); e.sendResponseHeaders(200, b.length); e.getResponseBody().write(b); e.close(); });
        server.createContext("/app/xsd/t.xsd", e -> { byte[] b = XSD.getBytes("UTF-8"); e.sendResponseHeaders(200, b.length); e.getResponseBody().write(b); e.close(); });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/wsdl/s.wsdl";
        File cache = dir.resolve("cache").toFile();
        try {
            assertImported(new WSDL4JReader().readFile(new HTTPCacheLocator(cache, url, true)));
        } finally {
            // Stopped in finally so that a failed read does not leave the server running; no read
            // after this point can reach it.
            server.stop(0);
        }
        HTTPCacheLocator offline = new HTTPCacheLocator(cache, url, true);
        assertTrue(offline.baseInputSourceExists());
        assertImported(new WSDL4JReader().readFile(offline));
        // A cache directory that was never filled has no base source to offer.
        assertFalse(new HTTPCacheLocator(dir.resolve("empty").toFile(), url, true).baseInputSourceExists());
    }

    @Test
    void moduleDirectory() throws Exception {
        Files.createDirectories(dir.resolve("WEB-INF/wsdl"));
        Files.createDirectories(dir.resolve("WEB-INF/xsd"));
        Files.write(dir.resolve("WEB-INF/wsdl/s.wsdl"), WSDL.getBytes("UTF-8"));
        Files.write(dir.resolve("WEB-INF/xsd/t.xsd"), XSD.getBytes("UTF-8"));
        DirHandleLocator locator = new DirHandleLocator(Volume.openVolume(dir.toFile(), null).getRootDir(), "WEB-INF/wsdl/s.wsdl");
        assertTrue(locator.baseInputSourceExists());
        assertImported(new WSDL4JReader().readFile(locator));
        // The relative import, resolved against WEB-INF/wsdl/, gives this module path.
        assertEquals("WEB-INF/xsd/t.xsd", locator.getLatestImportURI());
    }
}
