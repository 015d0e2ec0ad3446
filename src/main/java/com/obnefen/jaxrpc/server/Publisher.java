/*
 * Rewrites WSDL and XSD documents before they are served, so that every address in them points
 * back at this server. SOAP addresses are set to the endpoint URL of the matching port component.
 * Import and schemaLocation references become the base URL followed by a /serveFile path taken
 * relative to the base file. calculateBaseURL builds each URL from four parts: a scheme chosen
 * from the web application's security constraints, the host from the request's Host header or from
 * the registered endpoints, the context path, and the servlet's URL pattern. The webApp,
 * portComponent and webService fields are shared state and must be set before any patch method
 * runs.
 */
package com.obnefen.jaxrpc.server;

import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.util.Util;
import com.obnefen.jaxrpc.util.locator.DirHandleLocator;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.util.locator.Obnefen2WSDL4JLocatorBridge;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Handle;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Publisher {
    private static final Category log = Category.getInstance(Publisher.class);
    
    /**
     * Prefix placed before every rewritten relative location, so that the file is requested
     * through the file-serving path.
     */
    protected	static final String PREFIX_STRING = "/serveFile";
    
    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";     
    
    /**
     * Cast to WebApplication wherever servlet mappings, security constraints or the context root
     * are read, so it must also implement that interface.
     */
    protected WebConApplication webApp;
    /**
     * Port component used to build the base URL for import and schemaLocation rewrites;
     * patchServices instead looks up a component for each port.
     */
    protected PortComponent portComponent;
    protected WebService webService;
    
    /**
     * Fixes up the imports by replacing the schemaLocation with addresses pointing to files relative to the base URL.
     */
    protected void patchIncludes(Definition definition, HttpServletRequest req, String baseFilePath) {
        // The map is keyed by namespace, and each value is a Vector holding every Import for that
        // namespace.
        Map imports = definition.getImports();
        Iterator importIterator = imports.keySet().iterator();
        while (importIterator.hasNext()) {
            Object key = importIterator.next();
            Vector importVector = (Vector)imports.get(key);
            Iterator vectorIterator = importVector.iterator();
            while (vectorIterator.hasNext()) {
                Import _import = (Import)vectorIterator.next();
                String orgLocationURI = _import.getLocationURI();
                String newLocationURI = calculateNewLocationURI(orgLocationURI, baseFilePath);
                // Every import is rewritten, and the same base URL, built from the portComponent
                // field, is used for all of them.
                _import.setLocationURI(calculateBaseURL(req, portComponent) + newLocationURI);
            }
        }
    }
    
    
    /**
     * Sets the location of each SOAP address to the endpoint URL of the port component that
     * matches its port. Ports with no matching component keep their addresses unchanged.
     */
    protected void patchServices(Definition definition, HttpServletRequest req) {
        Map services = definition.getServices();
        for (Iterator iter= services.keySet().iterator(); iter.hasNext();) {
            QName qname = (QName) iter.next();
            Service service = (Service) services.get(qname);
            
            Map ports = service.getPorts();
            for (Iterator iterator = ports.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                Port port = (Port) ports.get(key);
                
                // When the web service has exactly one port component, that component is returned
                // whatever the port name is.
                PortComponent portComp = findPortComponent(port.getName());
                if (portComp == null) {
                    continue;
                }
                
                List extElements = port.getExtensibilityElements();
                for (Iterator iterator2 = extElements.iterator(); iterator2.hasNext();) {
                    ExtensibilityElement extElement = (ExtensibilityElement) iterator2.next();
                    if (extElement instanceof SOAPAddress) {
                        SOAPAddress soapAddress = (SOAPAddress) extElement;
                        soapAddress.getLocationURI();
                        String newURI = calculateBaseURL(req, portComp);
                        soapAddress.setLocationURI(newURI);
                    }
                }
            }
        }
        
    }
    
    
    /**
     * Fixes up the includes of the types element by replacing the schemaLocation with addresses pointing to files
     * relative to the base URL.
     */
    protected void patchTypes(Definition definition, HttpServletRequest req, String baseFilePath) {
        Types types = definition.getTypes();
        if (types != null) {
            List extElements = types.getExtensibilityElements();
            for (Iterator iter = extElements.iterator(); iter.hasNext();) {
                Object uee = iter.next();
                // The types element may contain either parsed Schema objects or unknown
                // extensibility elements, and both expose the underlying DOM element.
                Element element = uee instanceof Schema ? ((Schema) uee).getElement() : ((UnknownExtensibilityElement) uee).getElement();
                // getLocalName is only set on namespace-aware DOM nodes, so only schema elements
                // that were parsed with namespaces are matched here.
                if (element.getLocalName().equals("schema")) {
                    patchXSDSchema(element, req, baseFilePath);
                }
            }
        }
    }
    
    /**
     * Fixes up the includes in the XSD document by replacing the schemaLocation with addresses pointing to files
     * relative to the base URL.
     */
    protected void patchIncludes(Document document, HttpServletRequest req, String baseFilePath) {
        // Only a document whose root element is xsd:schema is patched; any other document is left
        // as it is.
        Element element = document.getDocumentElement();
        if (element.getLocalName().equals("schema")) {
            patchXSDSchema(element, req, baseFilePath);
        }
    }
    
    /** Updates a <code>xsd:schema</code> element
     * @param xsdSchemaElement - the xsd:schema element
     * @param req - the <code>HttpServletRequest</code>
     * @param baseFilePath - the path for the baseFile (e.g. WEB-INF/wsdl/....)
     */
    protected void patchXSDSchema(Element xsdSchemaElement, HttpServletRequest req, String baseFilePath) {
        // getChildNodes lists only direct children, so only top-level import and include elements
        // are rewritten.
        NodeList nodeList = xsdSchemaElement.getChildNodes();
        for (int i=0; i<nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if ("import".equals(node.getLocalName()) || "include".equals(node.getLocalName())) {
                NamedNodeMap nnm = node.getAttributes();
                for (int j=0; j<nnm.getLength(); j++) {
                    Node attribute = nnm.item(j);
                    // The attribute is matched by local name, so a schemaLocation attribute on any
                    // other attribute of import or include is left alone.
                    if ("schemaLocation".equals(attribute.getLocalName())) {
                        String orgLocationURI = attribute.getNodeValue();
                        String newLocationURI = calculateNewLocationURI(orgLocationURI, baseFilePath);
                        attribute.setNodeValue(calculateBaseURL(req, portComponent) + newLocationURI);
                    } // schemaLocation attribute
                } // Attributes
            } // import || include element
        } // Kids
    }
    
    /**
     * Metode til at finde port component for Port Name i wsdl filen i meta-model.
     */
    protected PortComponent findPortComponent(String portName) {
        // Every PortComponent of the web service is collected, and a match is then chosen by its
        // WSDL port name.
        PortComponent[] portComponents =(PortComponent[]) webService.selectModelElements(new TypePredicate(PortComponent.class), new PortComponent[]{});
        if (portComponents.length == 1) {
            return portComponents[0];
        }
        
        // Matches the local part of each component's WSDL port QName. The first match wins, and
        // the method returns null when nothing matches or the list is empty.
        for (int i=0; i < portComponents.length; i++) {
            QNameWrapper qnameWrapper = portComponents[i].getWSDLPort();
            if (qnameWrapper != null) {
                if (portName.equals(qnameWrapper.getLocalPart())) {
                    return portComponents[i];
                }
            }
        }
        
        return null;
    }
    
    /**
     * Udleder base URL fra HttpServletRequest.
     */
    protected String calculateBaseURL(HttpServletRequest req, PortComponent portComp) {
        StringBuffer sb = new StringBuffer();
        
        // Inkluder http/https
        String urlPattern =getUrlPattern(portComp);
        // The scheme depends on whether a security constraint with a transport guarantee covers
        // exactly this URL pattern.
        boolean isHTTPS = useHTTPS(urlPattern);
        if (isHTTPS) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }

        // Inkluder servernavn + port
        String host = null;
        // A null request can occur; in that case the host comes from the endpoints and the path
        // from the context root.
        if (req != null)
			host = req.getHeader("Host");

        // Without a Host header, the address is built from the local host and the port of the
        // first registered endpoint with the right security. If no such endpoint exists, the
        // literal port given in the code is used.
        if (host == null) {
            // Ikke muligt at faa adressen fra HTTP headeren, saa konstruer den kunstigt.
            
            Endpoint[] endpoints = webApp.getRegisteredEndpoints();
            sb.append(Util.getLocalHost());
            sb.append(":");
            if (isHTTPS) {
                int httpsPort = getHTTPSPort(endpoints);
                if (httpsPort != -1) {
                    sb.append(httpsPort);
                } else {
                    sb.append("8443");
                }
            } else {
                int httpPort = getHTTPPort(endpoints);
                if (httpPort != -1) {
                    sb.append(httpPort);
                } else {
                    sb.append("8080");
                }
            }
        } else {
            // The Host header already holds the port when the client sent one, so no port is added
            // here.
            sb.append(host);
        }
        
        // Inkluder context path
        sb.append((req != null ? req.getContextPath() : ((WebApplication) this.webApp).getContextRoot()));
        
        sb.append(urlPattern);
        
        return sb.toString();
    }
    
    /**
     * Finder http port
     */
    protected int getHTTPPort(Endpoint[] endpoints ) {
        // Returns the port of the first non-secure endpoint, or -1 when none exists or the array
        // is empty.
        for (int i = 0; i < endpoints.length; i++) {
            if (! endpoints[i].isSecure() ) {
                return endpoints[i].getPort();
            }
        }
        return -1;
    }
    
    /**
     * Finder https port
     */
    protected int getHTTPSPort(Endpoint[] endpoints ) {
        // Returns the port of the first secure endpoint, or -1 when none exists, so the caller
        // uses its literal fallback port.
        for (int i = 0; i < endpoints.length; i++) {
            if (endpoints[i].isSecure() ) {
                return endpoints[i].getPort();
            }
        }
        return -1;
    }
    
    /**
     * Finder urlPattern for porten fra web applikationen meta-model plus portComp
     */
    protected String getUrlPattern(PortComponent portComp)
    {
        // The servlet name comes from a ServletReference when the component has one. Otherwise it
        // is the component name followed by "Servlet".
        String servletName = null;
        // Find servletName
        J2EEComponentReference componentRef = portComp.getServiceImplBeanRef();
        if (componentRef instanceof ServletReference)
        {
            servletName = ((ServletReference) componentRef).getServletName();
        }
        else
        {
            servletName = portComp.getName() + "Servlet";         
        }

        // Find url-pattern
        ServletMapping[] servletMappings = ((WebApplication) this.webApp).getServletMappings();
        String urlPattern = null;
        // The loop does not stop at the first match, so the last mapping with this servlet name
        // decides the pattern. A pattern such as "Svc" is then returned as "/Svc".
        for (int i = 0; i < servletMappings.length; i++) {
            if (servletMappings[i].getName().equals(servletName)) {
                urlPattern = servletMappings[i].getURLPattern();
            }
        }

        // Hvis url-pattern ikke starter men skraa tilfoeres skraa
        if (urlPattern.startsWith("/")) { 
            return urlPattern;
        } else {
            return "/"+urlPattern;
        }
    }
    
    /**
     * Udleder den nye relative url i forhold til basisfilens placering (Triforks URL Protokol).
     */
    protected String calculateNewLocationURI(String orgLocationURI, String baseFilePath) {
        // A null location stays null and is not rewritten.
        if (orgLocationURI == null) return null;
        
        // Absolute http, https and file locations are returned unchanged.
        if (orgLocationURI.startsWith("http:") || orgLocationURI.startsWith("https:") || orgLocationURI.startsWith("file:")) {
            return orgLocationURI;
        }
        // The location is taken relative to the directory of the base file. Without a slash in
        // baseFilePath, the location is placed directly under the prefix.
        int lastSlash = baseFilePath.lastIndexOf("/");
        if (lastSlash != -1) {
            // Example: the base path "/WEB-INF/wsdl/a.wsdl" with the location "types.xsd" gives
            // "/serveFile/WEB-INF/wsdl/types.xsd".
            String basePath = baseFilePath.substring(0,lastSlash);
            return PREFIX_STRING + basePath + "/"+orgLocationURI;
        } else {
            // Example: the base path "a.wsdl" with the location "types.xsd" gives
            // "/serveFile/types.xsd".
            return PREFIX_STRING + "/" + orgLocationURI;
        }
    }
    
    /** Loader wsdl fil */
    protected Definition loadWSDLFile(DirHandle dirHandle, String wsdlFile) throws WSDLException {
        WSDLFactory wsdlFactory = WSDLFactory.newInstance();
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        // Verbose reader output follows the logger, so parsing details are printed only while
        // debug logging is on.
        if (Publisher.log.isDebugEnabled()) {
            wsdlReader.setFeature("javax.wsdl.verbose", true);
        } else {
            wsdlReader.setFeature("javax.wsdl.verbose", false);
        }
        
        // The WSDL is read through a locator built from the directory handle and the file name,
        // wrapped in the bridge so the WSDL4J reader can use it.
        Locator locator = new DirHandleLocator(dirHandle,wsdlFile);
        WSDLLocator swl = new Obnefen2WSDL4JLocatorBridge(locator);
        return wsdlReader.readWSDL(swl);
    }
    
    /**
     * Loader xsd fil
     */
    protected Document loadXSDDocument(DirHandle dirHandle, String xsdFile) {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the patch methods match elements and attributes
        // by getLocalName, which is null otherwise.
        docBuilderFactory.setNamespaceAware(true);
        
        try {
            docBuilderFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        } catch (IllegalArgumentException x) {
            // Happens if the parser does not support JAXP 1.2
        }
        try {
            // External general and parameter entities are turned off where the parser supports
            // this; if it does not, parsing goes on with the default behavior.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException x) {
            // Parser does not support disabling external entities
        }
        DocumentBuilder docBuilder = null;
        Document doc = null;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            Handle handle = dirHandle.open(xsdFile);
            // A handle that is not a FileHandle leaves doc as null, so callers must handle a null
            // result.
            if (handle instanceof FileHandle) {
                FileHandle xsdFileHandle = (FileHandle) handle;
                InputStream is = xsdFileHandle.getInputStream();
                try {
                    doc = docBuilder.parse(is);
                } finally {
                    // The stream is closed in finally, so it is released even when parsing fails.
                    is.close();
                }
            }
        } catch (Exception e) {
            // Any failure while opening or parsing is logged and not rethrown, and null is
            // returned.
            log.error("Error parsing XSD file",e);
        }
        return doc;
    }
    
    /** 
     * Bestemmer om der skal anvendes SSL/TLS for adgang til filerne.
     */
    protected boolean useHTTPS(String urlPattern) {
        // Each constraint is checked through every collection and pattern. A later matching
        // constraint overrides an earlier one.
        SecurityConstraint[] securityConstraints = ((WebApplication) this.webApp).getSecurityConstraints();
        String transportGuarantee = null;
        for (int i =0; i<securityConstraints.length; i++) {
            WebResourceCollection[] webResourceCollections = securityConstraints[i].getWebResourceCollections();
            for (int j=0;j<webResourceCollections.length;j++) {
                String[] urlPatterns = webResourceCollections[j].getUrlPatterns();
                for (int k=0; k<urlPatterns.length;k++) {
                    if (urlPattern.equals(urlPatterns[k])) {
                        transportGuarantee = securityConstraints[i].getTransportGuarantee();
                    }
                }
            }
        }
        if (transportGuarantee == null) {
            transportGuarantee = "NONE";
        }
        
        // Any transport guarantee other than NONE, as well as one set to null by a matching
        // constraint before the default is applied, ends in HTTPS.
        if ("NONE".equals(transportGuarantee)) {
            return false;
        } else { // "INTEGRAL" || "CONFIDENTIAL"
            return true;
        }
    }

}
