/*
 * Builds the metamodel for a web services deployment descriptor from DOM elements, with one visit
 * method per element kind, each creating a model object and attaching it to its owner. Visits must
 * come in document order. visitWebservices stores the root element. visitWebserviceDescription
 * creates a WebService, adds it to the parent module and to webServicesList, and makes it the
 * model builder's top, which later visits read back with getTop. Port components hang off that top
 * web service, while implementation bean, handler, init-param, SOAP header and SOAP role visits
 * find their owners by names read from ancestor elements. Both verifiers must be injected before
 * port components or handlers are visited.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.SOAPRole;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortVerifier;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class WebServicesVisitMethods extends AbstractWebServiceVisitMethods {

    private static final Category log = Category.getInstance(WebServicesVisitMethods.class);

    /**
     * Collects every WebService created by visitWebserviceDescription, in visit order;
     * getWebServices hands out this same list object.
     */
    protected List          webServicesList  = new ArrayList();
    /**
     * Root webservices element, kept so each description can also declare the root's namespaces;
     * it is null until visitWebservices runs.
     */
    protected Element       webservicesElement;
    /**
     * Module that receives each created web service and is used to load classes by name.
     */
    protected J2EEModule    parentJ2eeModule;

    /**
     * Injected through setters rather than the constructor; visitPortComponent and visitHandler
     * call these verifiers, so they must be set before those visits.
     */
    private WebServicePortVerifier     webServicePortVerifier;
    private WebServiceHandlerVerifier  webServiceHandlerVerifier;


    public WebServicesVisitMethods (MetaModelFactory factory, ModelBuilder modelBuilder, J2EEModule j2eeModule) {
        super(factory, modelBuilder);
        parentJ2eeModule = j2eeModule;
    }

    public List getWebServices ()
    {
        return webServicesList;
    }

    public void visitWebservices (Element elm)
    {
        // Only stores the root; model objects are created by the visits of its children.
        webservicesElement = elm;
    }

    public void visitWebserviceDescription (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitWebserviceDescription called");
        }
        WebService webService = factory.createWebService();
        // Makes this web service the current top so later port component and handler visits, which
        // call getTop, attach to it.
        modelBuilder.setTop(webService);
        // Root namespaces are declared before the description's own, which requires
        // visitWebservices to have run first.
        declareNamespaces(webservicesElement, webService);
        declareNamespaces(elm, webService);

        webService.setDescription(getTextChild(elm, "description"));
        webService.setDisplayName(getTextChild(elm, "display-name"));
        webService.setJAXRPCMappingFile(getTextChild(elm, "jaxrpc-mapping-file"));
        webService.setLargeIcon(getTextChild(elm, "large-icon"));
        webService.setName(getTextChild(elm, "webservice-description-name"));
        webService.setSmallIcon(getTextChild(elm, "small-icon"));
        webService.setWSDLFile(getTextChild(elm, "wsdl-file"));

        parentJ2eeModule.addModelElement(webService);
        webServicesList.add(webService);
    }

    public void visitPortComponent (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitPortComponent called");
        }
        String webServiceName = getTextChild(getParent(elm), "webservice-description-name");
        // The port component belongs to the most recently visited description.
        WebService webService = (WebService)getTop();
        PortComponent portComp = factory.createPortComponent();
        declareNamespaces(elm, portComp);

        portComp.setDescription(getTextChild(elm, "description"));
        portComp.setDisplayName(getTextChild(elm, "display-name"));
        portComp.setLargeIcon(getTextChild(elm, "large-icon"));
        portComp.setName(getTextChild(elm, "port-component-name"));
        String serviceIntName = getTextChild(elm, "service-endpoint-interface");
        // The class is null when resolveClass cannot load it, and that null is stored as the
        // endpoint interface.
        Class serviceIntClass = resolveClass(serviceIntName);
        portComp.setServiceEndpointInterface(serviceIntClass);
        portComp.setSmallIcon(getTextChild(elm, "small-icon"));

        // wsdl-port holds a qualified name, resolved with the port component as context and
        // wrapped before being stored.
        QName qname = getQNameChild(elm, "wsdl-port", portComp);
        QNameWrapper qnameWrap = factory.createQNameWrapper();
        qnameWrap.putQName(qname);
        portComp.setWSDLPort(qnameWrap);

        webService.addModelElement(portComp);
        
        // verification
        webServicePortVerifier.verifyGeneralSettings(portComp);
    }

    public void visitServiceImplBean (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitServiceImplBean");
        }
        // The owning port component is found by the parent element's port-component-name within
        // the current web service, so visitPortComponent must already have created it.
        String portCompName = getTextChild(getParent(elm), "port-component-name");
        PortComponent portComp = (PortComponent) modelBuilder.modelLookup(new NameTypePredicate(portCompName, PortComponent.class), (WebService)getTop());
        Element childElm;
        // servlet-link is checked first, so when both links are present only the servlet reference
        // is set; with neither, no implementation reference is set at all.
        if ((childElm = getChild(elm, "servlet-link")) != null) {
            ServletReference servletRef = factory.createServletReference();
            servletRef.setServletName(getTextTrim(childElm));
            portComp.setServiceImplBeanRef(servletRef);
        } else if ((childElm = getChild(elm, "ejb-link")) != null)
        {
            WebServiceEjbReference ejbRef = factory.createWebServiceEjbReference();
            ejbRef.setEjbLinkName(getTextTrim(childElm));
            // The ejb-link text serves as both the link name and the reference name.
            ejbRef.setName(getTextTrim(childElm));
            portComp.setServiceImplBeanRef(ejbRef);

            // Flags an EJB module as hosting a web service endpoint; other module types are left
            // unchanged.
            if (this.parentJ2eeModule instanceof EjbJar) {
                ((EjbJar)this.parentJ2eeModule).setIsWebserviceEjbJar(true);
            }
        }
    }

    public void visitHandler (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitHandler called");
        }
        Element parent = getParent(elm);
        Element grandpa = getParent(getParent(elm));

        String webServiceName = getTextChild(grandpa, "webservice-description-name");
        WebService webService = (WebService)getTop();
        String portCompName = getTextChild(parent, "port-component-name");
        // The handler element sits inside a port-component element, whose name locates the already
        // built port component.
        PortComponent portComp = (PortComponent)modelBuilder.modelLookup(new NameTypePredicate(portCompName, PortComponent.class), webService);

        JAXRPCHandler handler = factory.createJAXRPCHandler();
        declareNamespaces(elm, handler);

        handler.setDescription(getTextChild(elm, "description"));
        handler.setDisplayName(getTextChild(elm, "display-name"));
        handler.setName(getTextChild(elm, "handler-name"));
        String handlerClassName = getTextChild(elm, "handler-class");
        Class handlerClass = resolveClass(handlerClassName);
        handler.setHandlerClass(handlerClass);

        // The handler is added to its port component before verification, so later init-param,
        // header and role visits can find it by name.
        portComp.addJAXRPCHandler(handler);

        // verification
        webServiceHandlerVerifier.verifyGeneralSettings(handler);
    }

    public void visitInitParam (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitInitParam called");
        }
        Element parent = getParent(elm);
        Element grandpa = getParent(parent);
        // Three levels up from an init-param: handler, then port-component, then
        // webservice-description.
        Element ggrandpa = getParent(getParent(getParent(elm)));

        String webServiceName = getTextChild(ggrandpa, "webservice-description-name");
        WebService webService = (WebService)getTop();
        String portCompName = getTextChild(grandpa, "port-component-name");
        PortComponent portComp = (PortComponent)modelBuilder.modelLookup(new NameTypePredicate(portCompName, PortComponent.class), webService);
        String handlerName = getTextChild(parent, "handler-name");
        // The handler is looked up by handler-name within its port component, so visitHandler must
        // have run for that handler first.
        JAXRPCHandler handler = (JAXRPCHandler) modelBuilder.modelLookup(new NameTypePredicate(handlerName, JAXRPCHandler.class), portComp);

        JAXRPCHandlerInitParam initParam = factory.createJAXRPCHandlerInitParam();
        declareNamespaces(elm, initParam);

        initParam.setDescription(getTextChild(elm, "description"));
        initParam.setName(getTextChild(elm, "param-name"));
        initParam.setValue(getTextChild(elm, "param-value"));

        handler.addJAXRPCHandlerInitParam(initParam);
    }

    public void visitSoapHeader (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitSoapHeader called");
        }
        Element parent = getParent(elm);
        Element grandpa = getParent(parent);
        Element ggrandpa = getParent(grandpa);

        String webServiceName = getTextChild(ggrandpa, "webservice-description-name");
        WebService webService = (WebService)getTop();
        String portCompName = getTextChild(grandpa, "port-component-name");
        PortComponent portComp = (PortComponent)modelBuilder.modelLookup(new NameTypePredicate(portCompName, PortComponent.class), webService);
        String handlerName = getTextChild(parent, "handler-name");
        JAXRPCHandler handler = (JAXRPCHandler) modelBuilder.modelLookup(new NameTypePredicate(handlerName, JAXRPCHandler.class), portComp);

        // The header element's own content becomes a QName, with the handler as context, and is
        // wrapped the same way as the WSDL port.
        QName qname = getQName(elm, handler);
        QNameWrapper qnameWrap = factory.createQNameWrapper();
        qnameWrap.putQName(qname);
        handler.addSOAPHeader(qnameWrap);
    }

    public void visitSoapRole (Element elm)
    {
        if (log.isDebugEnabled()) {
            log.debug("visitSoapRole called");
        }
        Element parent = getParent(elm);
        Element grandpa = getParent(parent);
        Element ggrandpa = getParent(grandpa);

        String webServiceName = getTextChild(ggrandpa, "webservice-description-name");
        WebService webService = (WebService)getTop();
        String portCompName = getTextChild(grandpa, "port-component-name");
        PortComponent portComp = (PortComponent)modelBuilder.modelLookup(new NameTypePredicate(portCompName, PortComponent.class), webService);
        String handlerName = getTextChild(parent, "handler-name");
        // Same two-step lookup as for init-params: port component by name within the top web
        // service, then handler by name within that port.
        JAXRPCHandler handler = (JAXRPCHandler) modelBuilder.modelLookup(new NameTypePredicate(handlerName, JAXRPCHandler.class), portComp);

        SOAPRole role = factory.createSOAPRole();
        declareNamespaces(elm, role);
        // The role is the trimmed text of this element itself, not of a child element.
        role.setRole(getTextTrim(elm));
        handler.addSOAPRole(role);
    }


    public Class resolveClass (String className)
    {
        try
        {
            // Only NoClassDefFoundError is caught. It is logged with the class name and null is
            // returned, so callers store a null class rather than stopping the build.
            return parentJ2eeModule.loadClass(className);
        }
        catch (NoClassDefFoundError ex)
        {
            log.error(new StringBuffer("Could not load class \"").append(className).append("\": ").append(ex).toString());
            return null;
        }
    }

    /**
     * Must be called before any port component is visited.
     */
    public void setWebServicePortVerifier(WebServicePortVerifier webServicePortVerifier) {
        this.webServicePortVerifier = webServicePortVerifier;
    }

    /**
     * Must be called before any handler is visited.
     */
    public void setWebServiceHandlerVerifier(WebServiceHandlerVerifier webServiceHandlerVerifier) {
        this.webServiceHandlerVerifier = webServiceHandlerVerifier;
    }

}
