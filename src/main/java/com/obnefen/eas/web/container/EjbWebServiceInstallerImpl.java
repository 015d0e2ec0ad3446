package com.obnefen.eas.web.container;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbWebserviceWebApplication;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;
import com.obnefen.eas.api.service.EjbWebServiceInstaller;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

public class EjbWebServiceInstallerImpl implements EjbWebServiceInstaller,  BeanContextServiceProvider {
    /**
     * Shared by all instances and incremented on every getWebApplication call, even when an
     * existing application is reused. Name suffixes are therefore unique but not consecutive.
     */
    protected static int counter = 0;
    private static final Category log = Category.getInstance(EjbWebServiceInstallerImpl.class.getName());
    

    protected static final String WEB_SERVICES_SERVLET_NAME = "com.obnefen.jaxrpc.server.JAXRPCServlet";
    protected static final String WSDL_PROVIDER_SERVLET_NAME = "com.obnefen.jaxrpc.server.WSDLProviderServlet";

   /**
    * Maps context root to its EjbWebserviceWebApplication; all port components with the same
    * context root share one application.
    */
   protected HashMap webApplications = new HashMap();


    
    /**
     * Installs an EJB Web Service.
     */
    public void install(
            com.obnefen.eas.api.metamodel.EjbComponent ejbComponent, 
            com.obnefen.eas.api.metamodel.PortComponent portComponent,
            String applicationName,
            String systemContainerName,
            InvocationBlockFactory invocationFactory
            ) {
        if(log.isDebugEnabled()) log.debug("install called in EjbWebServiceInstaller - ejbComponent: " + ejbComponent.getName());
        // The mapping and web resource names derive from this: port "Quote" gives servlet
        // "QuoteServlet", mapping "QuoteServlet" and resource collection "QuoteServletWebRes".
        String servletName = portComponent.getName() + "Servlet";
        com.obnefen.eas.api.metamodel.WebserviceEndpoint wsEndpoint = ejbComponent.getWebserviceEndpoint();
        EjbWebserviceWebApplication ejbWSWebApp = getWebApplication(wsEndpoint, portComponent.getName(), systemContainerName, invocationFactory);
        if(ejbWSWebApp == null) {
            // The auth method conflict has already been logged by getWebApplication.
            return;
        }
        // The port component's owner must be a WebService whose owner is the EjbJar, else the
        // casts throw ClassCastException.
        EjbJar wsEjbJar = (EjbJar)((com.obnefen.eas.api.metamodel.WebService)portComponent.getOwner()).getOwner();
        
        String jaxrpcURLPattern = calculateURLPattern(wsEndpoint);
        // Registers the EJB jar under its JAX-RPC pattern in the shared web application.
        ejbWSWebApp.addWebServiceEjbJar(jaxrpcURLPattern, wsEjbJar);
        
        // Create JAXRPC servlet
        ServletComponent jaxrpcServlet = createServlet(ejbWSWebApp.getMetaModelFactory(), servletName, WEB_SERVICES_SERVLET_NAME);
        ejbWSWebApp.addModelElement(jaxrpcServlet);
        
        // Create ObnefenWSDLProvider servlet
        String providerServletName = servletName + "ObnefenWSDLProvider";
        ServletComponent providerServlet = createServlet(ejbWSWebApp.getMetaModelFactory(), providerServletName, WSDL_PROVIDER_SERVLET_NAME);
        ejbWSWebApp.addModelElement(providerServlet);
        
        
        ServletMapping jaxrpcMapping = createMapping(ejbWSWebApp.getMetaModelFactory(), jaxrpcServlet, jaxrpcURLPattern);
        ejbWSWebApp.addModelElement(jaxrpcMapping);
        
        // Create providerServlet mapping
        String providerURLPattern;
        if(jaxrpcURLPattern.endsWith("/")) {
            providerURLPattern = jaxrpcURLPattern + "*";
        } else {
            providerURLPattern = jaxrpcURLPattern + "/*";
        } 
        
        ServletMapping providerMapping = createMapping(ejbWSWebApp.getMetaModelFactory(), providerServlet, providerURLPattern);
        ejbWSWebApp.addModelElement(providerMapping);
        
        // Add init params to jaxrpc servlet
        addInitParams(ejbWSWebApp.getMetaModelFactory(), jaxrpcServlet, portComponent, ejbComponent);
        
        // Add init params to providerServlet
        addInitParams(ejbWSWebApp.getMetaModelFactory(), providerServlet, portComponent, ejbComponent);
        
        // Only the JAX-RPC mapping gets a security constraint; the provider mapping stays
        // unconstrained.
        if(wsEndpoint != null && wsEndpoint.getAuthMethod() != null) {
            SecurityConstraint jaxrpcSecurityConstraint = createSecurityConstraint(ejbWSWebApp.getMetaModelFactory(), jaxrpcMapping, portComponent, ejbComponent, wsEndpoint.getTransportGuarantee(), ejbWSWebApp);
            ejbWSWebApp.addModelElement(jaxrpcSecurityConstraint);
        }
        
        
    }
    
    protected SecurityConstraint createSecurityConstraint(MetaModelFactory factory, ServletMapping jaxrpcMapping, PortComponent portComponent, EjbComponent ejbComponent, String transportGuarantee, EjbWebserviceWebApplication ejbWSWebApp) {
        SecurityConstraint constraint = factory.createSecurityConstraint();
        WebResourceCollection coll = factory.createWebResourceCollection();
        // name should be unique within a web application. The jaxrpcMapping is so it won't 
        // be the same when two different ejbcomponents are exposed.
        coll.setName(jaxrpcMapping.getName()+"WebRes");
        // Covers exactly the JAX-RPC URL pattern, and only for POST and GET.
        coll.setUrlPatterns(new String[]{jaxrpcMapping.getURLPattern()});
        coll.setHttpMethods(new String[]{"POST", "GET"});
        
        constraint.addModelElement(coll);
        
        AuthConstraint authConstraint = factory.createAuthConstraint();
       
        // The security roles of the auth constraint must be declared in the EjbJar element
        EjbJar wsEjbJar = (EjbJar)((WebService)portComponent.getOwner()).getOwner();
        
        
        // Collect the names of the security roles used by the operations of the ejb component.
        // This also yields roles that are used but not declared in the ejb-jar.
        Set roleNames = new HashSet();
        // A set, so a role used by several operations is looked up and added once.
        EjbOperation[] operations = ejbComponent.getOperations();
        for (int i = 0; i < operations.length; i++) {
            SecurityRole[] roles = operations[i].getSecurityRoles();
            for (int j = 0; j < roles.length; j++) {
                roleNames.add(roles[j].getName());
            }
        }
        
        // The security roles are validated against the wsEjbJar; roles not declared
        // there are not added to the auth constraint.
        Iterator iter =  roleNames.iterator();
        while(iter.hasNext()) {
            String authRoleName = (String)iter.next();
            // Only roles declared in the EJB jar become part of the auth constraint; undeclared
            // ones are logged and skipped.
            SecurityRole role = (SecurityRole)wsEjbJar.selectModelElement(new NameTypePredicate(authRoleName, SecurityRole.class));
            
            if(role != null) {
                // We need to add securityroles that have the same name but various principalNames and principalClass
                // but we can only have each occurance of the securityrole once in the elements
                // of an auth constraint. Therefore we must reuse SecurityRole with the same name.
                SecurityRole webSecurityRole = null;
                // Reuse the web application's role of the same name so each role name is declared
                // once. Its principal names and class come from whichever EJB role first created
                // it; if several match, the last one wins.
                SecurityRole[] secRoles = ejbWSWebApp.getSecurityRoles();
                for (int i = 0; i < secRoles.length; i++) {
                    if(secRoles[i].getName().equals(role.getName())) {
                        webSecurityRole = secRoles[i];
                    }
                }
                if( webSecurityRole == null ) {
                    webSecurityRole = factory.createSecurityRole();
                    webSecurityRole.setName( role.getName() );
                    webSecurityRole.setPrincipalNames( role.getPrincipalNames() );
                    webSecurityRole.setPrincipalClass( role.getPrincipalClass() );
                    ejbWSWebApp.addModelElement(webSecurityRole);
                } 
                authConstraint.addSecurityRole(webSecurityRole);
            } else {
                String message = "Undeclared security role \""+authRoleName+"\" used in auth-constraint";
                log.error(message);
            }
        }
        if(!roleNames.isEmpty()) {
            constraint.addModelElement(authConstraint);
        }
        
        constraint.setTransportGuarantee(transportGuarantee);
        return constraint;
    }
    
    protected void addInitParams(MetaModelFactory factory, ServletComponent servlet, PortComponent portComponent, EjbComponent ejbComponent) {
        Parameter initParam = factory.createParameter();
        initParam.setName("port-component-name");
        initParam.setValue(portComponent.getName());
        ((Namespace)servlet).addModelElement(initParam);
        
        WebService ws = (WebService)portComponent.getOwner();
        initParam = factory.createParameter();
        initParam.setName("webservice-description-name");
        initParam.setValue(ws.getName());
        ((Namespace)servlet).addModelElement(initParam);
        
        initParam = factory.createParameter();
        initParam.setName("session-bean-name");
        initParam.setValue(ejbComponent.getName());
        ((Namespace)servlet).addModelElement(initParam);
    }
    
    protected ServletMapping createMapping(MetaModelFactory factory, ServletComponent servlet,  String urlPattern) {
        ServletMapping mapping = factory.createServletMapping();
        mapping.setName(((com.obnefen.eas.api.metamodel.ModelElement)servlet).getName()); 
        mapping.setURLPattern(urlPattern);
        return mapping;
    }
    
    protected ServletComponent createServlet(MetaModelFactory factory, String servletName, String servletClassName) {
        ServletComponent servlet = factory.createServletComponent();
        ((ModelElement)servlet).setName(servletName);
        ((WebComponent)servlet).setClassname(servletClassName);
        
        // The class is resolved through the context class loader without running its static
        // initializers; if it is not found, only the stack trace is printed and no servlet class
        // is set.
        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Resolve the class without initializing it; a wrong name is only reported.
            Class servletClass = Class.forName(servletClassName, false, ctxLoader);
            ((WebComponent)servlet).setServletClass(servletClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        ((WebComponent)servlet).setLoadOnStartup(true);
        return servlet;
    }
    
    /**
     * Gets or creates a web application based on the context root.
     */
    protected EjbWebserviceWebApplication getWebApplication(WebserviceEndpoint wsEndpoint, String portComponentName, String systemContainerName, InvocationBlockFactory invocationFactory) {
        String contextRoot = calculateContextRoot(wsEndpoint, systemContainerName);
        // Incremented before the lookup, so a reused application still uses up a number.
        int localCount = ++counter;
        
        //if web application is not there, create it
        if(getWebApplication(contextRoot) == null) {
            // Create new web application
            EjbWebserviceWebApplication webApp = new com.obnefen.eas.web.container.DefaultEjbWebserviceWebApplication();
            // Name, URI and display name are identical, e.g. "QuotePortEJBWSWebApp_3".
            webApp.setName( portComponentName + "EJBWSWebApp_" + localCount );
            webApp.setURI( portComponentName + "EJBWSWebApp_" + localCount );
            webApp.setDisplayName( portComponentName + "EJBWSWebApp_" + localCount );
            webApp.setMetaModelFactory( new DefaultMetaModelFactory() );
            webApp.setContextRoot( contextRoot );
            webApp.setInvocationFactory( invocationFactory );
            
            // With an auth method but no realm on the endpoint, the realm name becomes "default".
            if(wsEndpoint != null && wsEndpoint.getAuthMethod() != null) {
                webApp.setAuthMethod(wsEndpoint.getAuthMethod());
                if(wsEndpoint.getRealm() != null) {
                  webApp.setRealmName(wsEndpoint.getRealm());
                } else {
                    webApp.setRealmName("default");
                }
            }
            
            webApplications.put( contextRoot, webApp );
            if(log.isDebugEnabled()) log.debug("Added web application with contextRoot: "+contextRoot);
            return webApp;
        } else {
            // An existing web application can only be reused if the auth methods fit together.
            EjbWebserviceWebApplication webApp = (EjbWebserviceWebApplication)getWebApplication(contextRoot);
            // Outcomes: neither side has an auth method, or only the application has one, or both
            // are equal: reuse as is. Only the endpoint has one: the application adopts it. Both
            // differ: log and return null.
            if((webApp.getAuthMethod() == null) && (wsEndpoint == null || wsEndpoint.getAuthMethod() == null)) {
                //everything is fine both are null, it's a web app without security
                return webApp;
            } else if((webApp.getAuthMethod() == null) && (wsEndpoint.getAuthMethod() != null)) {
                //this set up is ok, one webapp has no auth-method and the other has.				
                webApp.setAuthMethod(wsEndpoint.getAuthMethod());
                // Only the auth method is adopted here; unlike a new application, no realm name is
                // set on this path.
                return webApp;
            } else if((webApp.getAuthMethod() != null) && (wsEndpoint == null || wsEndpoint.getAuthMethod() == null)) {
                // we have a webapp with an authmethod and this new webapp hasn't
                // use the exising, since it supports both.
                return webApp;
            } else if(webApp.getAuthMethod().equals(wsEndpoint.getAuthMethod()) == false) {
                //this set up is not ok, the auth methods differ
                String errorStr = "A web application with the specified context root: "+contextRoot+ " exists, "+
                                        "but its auth-method is: "+webApp.getAuthMethod()+" , and the one looked for has auth-method: "+wsEndpoint.getAuthMethod();
                log.error(errorStr);
                return null;
            } else {
                //okay, they're equal web applications reuse it.
                return webApp;
            }
        }
    }
    
    /**
     * Calculates the context root as defined in the webservice section of the ejb-jar.xml.
     * If the context root element is not defined (optional), a default mapping will be created
     * from the current container name.
     * 
     * Returns context root name
     */
    protected String calculateContextRoot(WebserviceEndpoint wsEndpoint, String systemContainerName) {
        String contextRoot;
        // A null endpoint or a null context root falls back to "ws" plus the container name:
        // "orders" gives "wsorders".
        if(wsEndpoint != null) {
            contextRoot = wsEndpoint.getContextRoot();
            if( contextRoot == null) {
                contextRoot =  "ws"+systemContainerName;
            }
        } else {
            contextRoot =  "ws"+systemContainerName;
        }
     
        return contextRoot;
    }
    
    /**
     * Calculates the jaxrpc url pattern as defined in the webservice section of the ejb-jar.xml.
     * If no endpoint is given, the default mapping / is used.
     * 
     * Returns jaxrpc url pattern
     */
    protected String calculateURLPattern(WebserviceEndpoint wsEndpoint) {
        String urlPattern;
        // A null endpoint gives "/", and a mapping without a leading slash gets one: "quote" gives
        // "/quote".
        if(wsEndpoint != null) {
            urlPattern = wsEndpoint.getMapping();
        } else {
            urlPattern = "/";
        }
        
        if(!urlPattern.startsWith("/")) {
            urlPattern = "/" + urlPattern;
        }
        return urlPattern;
    }

    /**
     * Returns web application mapped to the specified context root
     */
    protected WebApplication getWebApplication(String contextRoot) {
        // Null when no application is registered for this context root.
        return (DefaultEjbWebserviceWebApplication)webApplications.get(contextRoot);
    }
    
    /**
     * Returns the web applications installed
     */
    public WebApplication[] getWebApplications() {
        // Order follows HashMap iteration, not installation order.
        Collection webAppColl = webApplications.values();
        
        WebApplication[] result = new WebApplication[webAppColl.size()];
        webAppColl.toArray(result);
        
        return result;
    }

    /**
     * No selectors are offered, and getService returns this installer for any requestor, class or
     * selector.
     */
    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
        return new ArrayList().iterator();
    }

    public Object getService(BeanContextServices services, Object requestor, Class serviceClass, Object serviceSelector) {
        return this;
    }

    /**
     * Nothing is held per requestor, so there is nothing to release.
     */
    public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
    } 
}
