/*
 * Builds web-service client references in the metamodel from service-ref elements of a deployment
 * descriptor and attaches each to the module or component that declares it. The constructor that
 * is called fixes the kind of parent module (EJB jar, web application or application client).
 * visitServiceRef then binds to that module's model and builds a WebServiceReference with its
 * JAX-RPC handlers, SOAP headers and roles. It records the reference both in a list and in a map
 * keyed by the element object. The service-qname, port-component-ref and handler init-param visits
 * find their reference through that map first and by name second, so the enclosing service-ref
 * must be visited before them. The three verifiers are called without null checks, so they must be
 * injected through the setters before any visit.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JAXRPCHandler;
import com.obnefen.eas.api.metamodel.JAXRPCHandlerInitParam;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.PortComponentReference;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.SOAPRole;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceHandlerVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServicePortReferenceVerifier;
import com.obnefen.eas.modelbuilder.newverifier.WebServiceReferenceVerifier;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Visitor for the web-service client elements found inside an EJB jar, web application or
 * application client descriptor.
 */
public class WebServicesClientVisitMethods extends AbstractWebServiceVisitMethods {

  /**
   * Used only for debug messages, each guarded by isDebugEnabled so the string is not logged when
   * debug is off.
   */
  private static final Category log = Category.getInstance(WebServicesClientVisitMethods.class.getName());

  // Constants defining package types ----------------------------------------
  protected static final String
    EJB_JAR_TYPE     = "ejb-jar",
    WAR_TYPE         = "war",
    APP_CLIENT_TYPE  = "app-client",
    OTHER_TYPE       = "other";


  // Protected fields --------------------------------------------------------

  protected J2EEModule          parentJ2eeModule;
  /**
   * Filled only when the parent is an EJB jar; addServiceRef2EJB searches it by ejb-name.
   */
  protected EjbComponent[]      ejbComponents;
  /**
   * Set only when the parent is a web application; receives service-refs declared directly under
   * web-app.
   */
  protected WebApplication      webApplication;
  /**
   * Set only when the parent is an application client; receives service-refs declared directly
   * under application-client.
   */
  protected ApplicationClient   applicationClient;
  /**
   * One of the type constants, chosen by the constructor; initializeParentBinding uses it to pick
   * the cast and the fields to fill.
   */
  protected String              parentModuleType;

  /**
   * Every reference built by visitServiceRef, in visit order; also the last fallback when a
   * reference is looked up by name.
   */
  protected List webServiceRefsList = new ArrayList();

  /**
   * Maps each visited service-ref element to the reference built from it.
   */
  private Map serviceRefsByElement = new IdentityHashMap();

  /**
   * initializeParentBinding casts this to the concrete visitor type that matches parentModuleType,
   * so each constructor keeps the two consistent.
   */
  protected VisitMethods parentVisitMethods; // Reference to parantvisitmethodsobject (ejbVisitMethods, warVisitMethods...) of Webservice element

  // Fields ------------------------------------------------------------------

  private WebServiceReferenceVerifier     webServiceRefVerifier;
  private WebServicePortReferenceVerifier webServicePortRefVerifier;
  private WebServiceHandlerVerifier       webServiceHandlerVerifier;



  /**
   * Only records the parent; the parent's model objects are read later by initializeParentBinding.
   */
  public WebServicesClientVisitMethods( MetaModelFactory factory, ModelBuilder modelBuilder, EJBVisitMethods ejbVisitMethods ) {
    super( factory, modelBuilder );
    this.parentModuleType = EJB_JAR_TYPE;
    this.parentVisitMethods = ejbVisitMethods;
  }
  public WebServicesClientVisitMethods( MetaModelFactory factory, ModelBuilder modelBuilder, WARVisitMethods warVisitMethods ) {
    super( factory, modelBuilder );
    this.parentModuleType = WAR_TYPE;
    this.parentVisitMethods = warVisitMethods;
  }
  public WebServicesClientVisitMethods( MetaModelFactory factory, ModelBuilder modelBuilder, ClientJarVisitMethods clientJarVisitMethods ) {
    super( factory, modelBuilder );
    this.parentModuleType = APP_CLIENT_TYPE;
    this.parentVisitMethods = clientJarVisitMethods;
  }


  /**
   * Copies the current model objects from the parent visitor into the fields. For an EJB parent,
   * parentJ2eeModule and ejbComponents come from the EjbJar and webApplication is left as it was.
   * If no type matches, for example OTHER_TYPE, no field changes.
   */
  protected void initializeParentBinding() {
    if ( EJB_JAR_TYPE.equals(parentModuleType) ) {
      EjbJar ejbJar = ( (EJBVisitMethods)parentVisitMethods ).getEjbJar();
      parentJ2eeModule = ejbJar;
      ejbComponents    = ejbJar.getEjbComponents();
    } else if ( WAR_TYPE.equals(parentModuleType) ) {
      WebApplication webApp = ( (WARVisitMethods)parentVisitMethods ).getWebApplication();
      parentJ2eeModule = webApp;
      webApplication   = webApp;
    } else if ( APP_CLIENT_TYPE.equals(parentModuleType) ) {
      ApplicationClient appClient = ( (ClientJarVisitMethods)parentVisitMethods ).getApplicationClient();
      parentJ2eeModule  = appClient;
      applicationClient = appClient;
    }
  }

  /**
   * Returns the live list, so callers see references added later and any change they make affects
   * later name lookups.
   */
  public List getWebServiceRefs() {
    return webServiceRefsList;
  }

  /**
   * Builds one WebServiceReference from a service-ref element, with its handlers, attaches it by
   * the element's DOM parent, records it for later lookups, then verifies it.
   */
  public void visitServiceRef( Element elm ) {
  	if(log.isDebugEnabled()) {
      	log.debug("visitServiceRef called");
    }

    // Re-read on every call, so the parent's model is taken as it stands when this element is
    // visited; the handler class loading and the attachment below depend on it.
    initializeParentBinding();

    // Initialize webservice reference object
    WebServiceReference webServiceReference = factory.createWebServiceReference();
    // Declares the element's namespaces on the reference; visitServiceQname later passes this
    // reference to getQName to resolve the service QName.
    declareNamespaces( elm, webServiceReference );

    // Set values for webServiceReference
    webServiceReference.setDisplayName      ( AbstractVisitMethods.getTextChild( elm, "display-name" ) );
    webServiceReference.setLargeIcon        ( AbstractVisitMethods.getTextChild( elm, "large-icon" ) );
    webServiceReference.setSmallIcon        ( AbstractVisitMethods.getTextChild( elm, "small-icon" ) );
    webServiceReference.setName             ( AbstractVisitMethods.getTextChild( elm, "service-ref-name" ) );
    webServiceReference.setServiceInterface ( AbstractVisitMethods.getTextChild( elm, "service-interface" ) );
    webServiceReference.setJAXRPCMappingFile( AbstractVisitMethods.getTextChild( elm, "jaxrpc-mapping-file" ) );
    webServiceReference.setWSDLFile         ( AbstractVisitMethods.getTextChild( elm, "wsdl-file" ) );
    webServiceReference.setDescription      ( AbstractVisitMethods.getTextChild( elm, "description" ) );

    // Handle JaxRpcHandlers
    Element[] handlerElements = AbstractVisitMethods.getChildren( elm, "handler" );
    for( int i = 0; i < handlerElements.length; i++ ) {
      JAXRPCHandler jaxrpcHandler = factory.createJAXRPCHandler();
      // Declared before the soap-header loop, which passes this handler to getQName together with
      // each header element.
      declareNamespaces( handlerElements[ i ], jaxrpcHandler );

      jaxrpcHandler.setDescription  ( AbstractVisitMethods.getTextChild( handlerElements[ i ], "description" ) );
      jaxrpcHandler.setDisplayName  ( AbstractVisitMethods.getTextChild( handlerElements[ i ], "display-name" ) );
      jaxrpcHandler.setName         ( AbstractVisitMethods.getTextChild( handlerElements[ i ], "handler-name" ) );
      String handlerClass = AbstractVisitMethods.getTextChild( handlerElements[ i ], "handler-class" );
      // The class is resolved through the parent module's loadClass rather than by name only.
      jaxrpcHandler.setHandlerClass( parentJ2eeModule.loadClass( handlerClass ) );
      jaxrpcHandler.setPortName     ( AbstractVisitMethods.getTextChild( handlerElements[ i ], "port-name" ) );

      // Handle soap headers
      Element[] soapHeaders = AbstractVisitMethods.getChildren( handlerElements[ i ], "soap-header" );
      for( int j = 0; j < soapHeaders.length; j++ ) {
        Element element = soapHeaders[ j ];
        QName soapHeader              = AbstractVisitMethods.getQName( element, jaxrpcHandler );
        QNameWrapper soapHeaderWrapper = factory.createQNameWrapper();
        soapHeaderWrapper.putQName( soapHeader );
        jaxrpcHandler.addSOAPHeader( soapHeaderWrapper );
      }

      // Handle soap roles
      Element[] soapRoles = AbstractVisitMethods.getChildren(handlerElements[ i ], "soap-role");
      for(int j=0; j < soapRoles.length; j++) {
        Element element = soapRoles[j];
        SOAPRole soapRole = factory.createSOAPRole();
        declareNamespaces(element, soapRole);

        // The role is the trimmed text of the soap-role element itself, not of a child element.
        soapRole.setRole( AbstractVisitMethods.getTextTrim( element ) );
        jaxrpcHandler.addSOAPRole(soapRole);
      }

      webServiceReference.addJAXRPCHandler(jaxrpcHandler);
      // Each handler is verified after it has been added to the reference.
      webServiceHandlerVerifier.verifyGeneralSettings( jaxrpcHandler );
    }

    // Where the reference is attached depends on the name of the DOM parent, compared
    // case-insensitively. Under any other parent it is attached to no module, but it is still
    // added to the list and the map.
    String parentNodeName = elm.getParentNode().getNodeName();

    if (    "session".equalsIgnoreCase         ( parentNodeName )
         || "message-driven".equalsIgnoreCase  ( parentNodeName )
         || "entity".equalsIgnoreCase          ( parentNodeName )
       ) {
      Element ejbElement  = (Element) elm.getParentNode();
      String ejbName      = AbstractVisitMethods.getTextChild( ejbElement, "ejb-name" );

      this.addServiceRef2EJB(webServiceReference, ejbName);
    } else if ( "web-app".equalsIgnoreCase( parentNodeName ) ) {
      webApplication.addWebServiceReference(webServiceReference);
    } else if ( "application-client".equalsIgnoreCase( parentNodeName ) ) {
      applicationClient.addWebServiceReference(webServiceReference);
    }

    // Keyed by element identity, so a later child visit of this exact element finds this object
    // even when two service-refs share a name.
    webServiceRefsList.add(webServiceReference);
    serviceRefsByElement.put(elm, webServiceReference);

    webServiceRefVerifier.verifyGeneralSettings(webServiceReference);

  }

  /**
   * Adds the reference to each component whose name equals ejbName exactly (case-sensitive). With
   * components "A" and "B" and ejbName "a", nothing matches and the reference is silently left
   * unattached.
   */
  protected void addServiceRef2EJB (WebServiceReference webServiceReference, String ejbName) {
    for(int i=0; i<ejbComponents.length; i++) {
      if(ejbName.equals(ejbComponents[i].getName())) {
        ejbComponents[i].addWebServiceReference(webServiceReference);
      }
    }
  }

  /**
   * Sets the service QName of the reference that was built from the enclosing service-ref.
   */
  public void visitServiceQname( Element elm ) {
  	if(log.isDebugEnabled()) {
      	log.debug("visitServiceQname called");
    }

    String parentName = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( elm ), "component-name");
    // The target reference is the one built from the enclosing service-ref, or failing that the one
    // found by its service-ref-name. That service-ref must already have been visited so the lookup
    // can find it.
    parentName  = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( elm ), "service-ref-name");
    WebServiceReference webServiceReference = null;
    webServiceReference = lookupServiceRefFor( AbstractVisitMethods.getParent( elm ), parentName );

    QNameWrapper serviceQNameWrapper = factory.createQNameWrapper();
    // Resolved with the reference as context, which holds the namespaces declared on the
    // service-ref in visitServiceRef.
    QName serviceQName = AbstractVisitMethods.getQName( elm, webServiceReference );
    serviceQNameWrapper.putQName( serviceQName );

    webServiceReference.setServiceQName( serviceQNameWrapper );

  }

  /**
   * Builds a port component reference from port-component-link and service-endpoint-interface,
   * adds it as a model element of the enclosing reference, then verifies it.
   */
  public void visitPortComponentRef( Element elm ) {

    String parentName = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( elm ), "component-name");
    parentName  = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( elm ), "service-ref-name");
    WebServiceReference webServiceReference = null;
    webServiceReference = lookupServiceRefFor( AbstractVisitMethods.getParent( elm ), parentName );

    PortComponentReference portComponentReference = factory.createPortComponentReference();
    portComponentReference.setPortComponentLink           ( AbstractVisitMethods.getTextChild( elm, "port-component-link" ) );
    String serviceEndpointInterface = AbstractVisitMethods.getTextChild( elm, "service-endpoint-interface" );
    portComponentReference.setServiceEndpointInterface    ( serviceEndpointInterface );

    webServiceReference.addModelElement( portComponentReference );

    webServicePortRefVerifier.verifyGeneralSettings( portComponentReference );
  }

  /**
   * Adds a handler init-param to the matching handler. Here the grandparent element is the
   * service-ref and the parent element is the handler.
   */
  public void visitInitParam(Element elm) {
  	if(log.isDebugEnabled()) {
      	log.debug("visitInitParam called");
    }

    Node parentNode = elm.getParentNode();
    // Skips init-params under anything other than a handler, such as servlet parameters. Nodes
    // built without namespace support have a null local name and are skipped too.
    if (!"handler".equalsIgnoreCase (parentNode.getLocalName() ) ) return;

    String parentName = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( AbstractVisitMethods.getParent( elm ) ), "service-ref-name");
    WebServiceReference webServiceReference = null;
    // The service-ref is found first, because the handler is looked up by name inside that
    // reference only.
    webServiceReference = lookupServiceRefFor( AbstractVisitMethods.getParent( AbstractVisitMethods.getParent( elm ) ), parentName );

    parentName = AbstractVisitMethods.getTextChild( AbstractVisitMethods.getParent( elm ), "handler-name");
    // Picks the handler by its handler-name and type within the reference, so handlers with the
    // same name in other references are not matched.
    JAXRPCHandler jaxrpcHandler = (JAXRPCHandler) modelBuilder.modelLookup(new NameTypePredicate(parentName, JAXRPCHandler.class), webServiceReference);

    JAXRPCHandlerInitParam jaxrpcHandlerInitParam = factory.createJAXRPCHandlerInitParam();
    declareNamespaces( elm, jaxrpcHandlerInitParam );

    jaxrpcHandlerInitParam.setDescription ( AbstractVisitMethods.getTextChild( elm, "description" ) );
    jaxrpcHandlerInitParam.setName        ( AbstractVisitMethods.getTextChild( elm, "param-name" ) );
    jaxrpcHandlerInitParam.setValue       ( AbstractVisitMethods.getTextChild( elm, "param-value" ) );
    jaxrpcHandler.addJAXRPCHandlerInitParam( jaxrpcHandlerInitParam );
  }

  /**
   * Tries the model builder's lookup by name and type first. If that returns null, it scans the
   * list and returns the first reference whose name matches ignoring case, so "svc/Foo" matches a
   * reference named "SVC/foo". Returns null when neither finds one.
   */
  protected WebServiceReference lookupWebServiceRef( String serviceRefName ) {

    WebServiceReference webServiceReference;
    webServiceReference = (WebServiceReference) modelBuilder.modelLookup( serviceRefName, WebServiceReference.class);
    if (webServiceReference != null) return webServiceReference;
    Iterator iter = webServiceRefsList.iterator();
    while (iter.hasNext()) {
      webServiceReference = (WebServiceReference) iter.next();
      if (serviceRefName.equalsIgnoreCase( webServiceReference.getName() )) {
        return webServiceReference;
      }
    }
    return null;
  }

  /**
   * An element-identity hit wins. The name lookup is used only for elements that visitServiceRef
   * never recorded.
   */
  private WebServiceReference lookupServiceRefFor( Node serviceRefElm, String serviceRefName ) {
    WebServiceReference webServiceReference = (WebServiceReference) serviceRefsByElement.get( serviceRefElm );
    if (webServiceReference != null) return webServiceReference;
    return lookupWebServiceRef( serviceRefName );
  }

  /**
   * The handler verifier is used for each handler built in visitServiceRef.
   */
  public void setWebServiceHandlerVerifier (WebServiceHandlerVerifier webServiceHandlerVerifier) {
          this.webServiceHandlerVerifier = webServiceHandlerVerifier;
  }
  /**
   * The port reference verifier is used for each port component reference built in
   * visitPortComponentRef.
   */
  public void setWebServicePortRefVerifier (WebServicePortReferenceVerifier webServicePortRefVerifier) {
          this.webServicePortRefVerifier = webServicePortRefVerifier;
  }
  /**
   * The reference verifier is used once per service-ref, after the reference is attached and
   * recorded.
   */
  public void setWebServiceRefVerifier (WebServiceReferenceVerifier webServiceRefVerifier) {
          this.webServiceRefVerifier = webServiceRefVerifier;
  }

}
