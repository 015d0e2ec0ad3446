/*
 * Serves WSDL and XML Schema files from the application's root directory over HTTP, rewriting them
 * with the inherited Publisher helpers before writing them out. init must run before any request:
 * it binds the servlet context, finds the web service by description name and picks the port
 * component by name. GET, POST and PUT all go through handleRequest, which answers only paths
 * under /serveFile. It first tries the file as WSDL and falls back to reading it as a schema
 * document.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;

import org.apache.log4j.Category;
import org.w3c.dom.Document;

public class DefaultWSDLProviderServletDelegate extends Publisher
    implements WSDLProviderServletDelegate {
    static final Category log = Category.getInstance(DefaultWSDLProviderServletDelegate.class.getName());
    protected ServletContext servletContext;
    protected String webserviceDescriptionName;
    protected String portComponentName;
    protected String sessionBeanName;

    public void init(ServletContext servletContext, String webserviceDescriptionName,
            String portComponentName, String sessionBeanName) {
        this.servletContext = servletContext;
        this.webserviceDescriptionName = webserviceDescriptionName;
        this.portComponentName = portComponentName;
        this.sessionBeanName = sessionBeanName;

        // The servlet context object itself must be a WebConApplication, or this cast fails.
        webApp = (WebConApplication) servletContext;
        webService = webApp.findWebService(webserviceDescriptionName);

        PortComponent[] portComponents = (PortComponent[]) webService.selectModelElements(new NameTypePredicate(
                    portComponentName, PortComponent.class), new PortComponent[0]);

        // Only a unique name match is taken; zero or several matches leave portComponent as it
        // was.
        if (portComponents.length == 1)
            portComponent = portComponents[0];
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handleRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handleRequest(request, response);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handleRequest(request, response);
    }

    protected void handleRequest(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        String pathInfo = req.getPathInfo();

        // A missing path, or any other path, returns without writing anything to the response.
        if (pathInfo == null || !pathInfo.startsWith("/serveFile")) {
            return;
        }

        // keeps the leading '/' of the requested file
        String fileToServe = pathInfo.substring("/serveFile".length());

        // fileToServe is the rest of the path after the prefix, so "/serveFile/wsdl/a.wsdl" is
        // checked as "/wsdl/a.wsdl". Any path that climbs above the root is dropped before a file
        // is opened.
        if (!isWithinRootDir(fileToServe)) {
            return;
        }

        Definition definition = null;

        try {
            // EJB web service applications resolve their root directory from the servlet path; any
            // other application is treated as a J2EEModule.
            if (webApp instanceof EjbWebserviceWebApplication) {
                definition = loadWSDLFile(((EjbWebserviceWebApplication) webApp).getRootDir(req.getServletPath()),
                        fileToServe);
            } else {
                definition = loadWSDLFile(((J2EEModule) webApp).getRootDir(), fileToServe);
            }
        } catch (WSDLException e) {
        }

        // A WSDLException while loading leaves definition null, so a file that fails to parse as
        // WSDL is tried as a schema instead.
        if (definition != null) {
            // Includes, service addresses and types are all patched on the parsed definition
            // before any bytes reach the response.
            patchIncludes(definition, req, fileToServe);
            patchServices(definition, req);
            patchTypes(definition, req, fileToServe);
            writeOutWSDL(definition, resp);
        } else {
            // not a WSDL file, try it as a schema document
            Document document = null;

            if (webApp instanceof EjbWebserviceWebApplication) {
                document = loadXSDDocument(((EjbWebserviceWebApplication) webApp).getRootDir(req.getServletPath()),
                        fileToServe);
            } else {
                document = loadXSDDocument(((J2EEModule) webApp).getRootDir(), fileToServe);
            }

            if (document != null) {
                patchIncludes(document, req, fileToServe);
                writeOutXSD(document, resp);
            } else {
                PrintWriter writer = resp.getWriter();
                writer.println("Could not load WSDL file from archive");
            }
        }
    }

    /**
     * Splits the path on both '/' and '\' and keeps a depth count: '.' is ignored, '..' subtracts
     * one and any other segment adds one. The check fails as soon as the depth goes negative. For
     * "/a/../../b" the depth runs 1, 0, -1, so the result is false; "/a/./b/.." ends at 1 and
     * passes. An empty path passes.
     */
    private static boolean isWithinRootDir(String path) {
        int depth = 0;
        StringTokenizer tokenizer = new StringTokenizer(path, "/\\");

        while (tokenizer.hasMoreTokens()) {
            String segment = tokenizer.nextToken();

            if (segment.equals("..")) {
                if (--depth < 0)
                    return false;
            } else if (!segment.equals(".")) {
                depth++;
            }
        }

        return true;
    }

    protected void writeOutWSDL(Definition definition, HttpServletResponse resp)
        throws IOException {
        try {
            WSDLFactory wsdlFactory = WSDLFactory.newInstance();
            // The content type is set before any WSDL bytes are written to the stream.
            resp.setContentType("text/xml; charset=utf-8");

            OutputStream outputStream = resp.getOutputStream();

            WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
            wsdlWriter.writeWSDL(definition, outputStream);
            outputStream.flush();
        } catch (WSDLException e) {
            // A write failure is only printed; whatever output was already sent stays in the
            // response.
            e.printStackTrace();
        }
    }

    protected void writeOutXSD(Document document, HttpServletResponse resp)
        throws IOException {
        resp.setContentType("text/xml; charset=utf-8");

        PrintWriter pw = resp.getWriter();
        // Serialisation starts from the document's root element.
        DOMUtils.serializeAsXML(document.getDocumentElement(), pw, true);
    }
}
