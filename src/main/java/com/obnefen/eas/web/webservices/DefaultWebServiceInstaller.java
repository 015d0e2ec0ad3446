/*
 * Rewrites a web application's metamodel so that servlets acting as web service ports run the
 * class named by WEB_SERVICES_SERVLET_NAME. installWebService walks the service's port components.
 * For each port whose implementation reference is a ServletReference, it finds the servlet
 * component through MetaModelUtil and patches it. Patching swaps the servlet class, looks up the
 * servlet's URL pattern, and adds a WSDL provider servlet mapped beneath that pattern. It then
 * gives both servlets the same two init parameters, naming the port component and the web service.
 * All changes go into the WebApplication passed to the constructor.
 */
package com.obnefen.eas.web.webservices;

import com.obnefen.eas.api.container.WebServiceInstaller;
import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;

import org.apache.log4j.Category;

public class DefaultWebServiceInstaller implements WebServiceInstaller
{
    private static final Category log = 
	Category.getInstance(DefaultWebServiceInstaller.class.getName());

    protected WebApplication webApplication;

    public DefaultWebServiceInstaller(WebApplication webApplication)
    {
	this.webApplication = webApplication;
    }

    protected static final String WEB_SERVICES_SERVLET_NAME = "com.obnefen.jaxrpc.server.JAXRPCServlet";
    protected static final String WSDL_PROVIDER_SERVLET_NAME = "com.obnefen.jaxrpc.server.WSDLProviderServlet";

    /**
     * Port components whose implementation reference is not a ServletReference are skipped.
     */
    public void installWebService(WebService webService, String systemContainerName)
    {
	if (log.isDebugEnabled()) log.debug("Installing web service: "+webService.getName());

	PortComponent[] portComponents = webService.getPortComponents();

	for (int i=0; i<portComponents.length; i++)
	{
	    J2EEComponentReference serviceImplBeanRef = portComponents[i].getServiceImplBeanRef();

	    if (serviceImplBeanRef instanceof ServletReference)
	    {
		installServletWebService(portComponents[i], (ServletReference)serviceImplBeanRef, webService.getName());
	    }
	}
    }

    protected void installServletWebService(PortComponent portComponent, ServletReference servletReference, String webserviceDescriptionName)
    {
	if (log.isDebugEnabled()) log.debug("Web service is a \"servlet\" web service");

	// Finds the web component whose name equals the servlet name in the reference.
	ServletComponent servletComponent = MetaModelUtil.getServletComponent(webApplication, servletReference);


	patchWebXMLDD(servletComponent, portComponent.getName(), webserviceDescriptionName);
    }

    
    /**
     * The provider servlet is named after the port's servlet plus "ObnefenWSDLProvider", is set to
     * load on startup, and has WSDL_PROVIDER_SERVLET_NAME as its class name.
     */
    private ServletComponent addWSDLDownloadServlet(WebApplication webApp, String jaxrpcServletName, String jaxrpcServletURLPattern)
    {

	MetaModelFactory metaModelFactory = webApp.getMetaModelFactory();
	
	ServletComponent downloadServletComponent = metaModelFactory.createServletComponent();
	String servletName = jaxrpcServletName + "ObnefenWSDLProvider";
	
	webApp.addModelElement(downloadServletComponent);
	downloadServletComponent.setName(servletName);

	downloadServletComponent.setClassname(WSDL_PROVIDER_SERVLET_NAME);

	// The class is resolved through the thread's context class loader without being initialised.
	// If it cannot be found, the stack trace is printed and the component keeps only its class
	// name.
	ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
	try
	{
	    Class c;
            c = Class.forName(WSDL_PROVIDER_SERVLET_NAME, false, ctxLoader);
            downloadServletComponent.setServletClass(c);
        }
	catch (ClassNotFoundException e)
	{
            e.printStackTrace();
        }

	downloadServletComponent.setLoadOnStartup(true);

	// Without a URL pattern for the port's servlet, the provider is added but not mapped.
	if (jaxrpcServletURLPattern == null)
	{
	    return downloadServletComponent;
	}

	ServletMapping mapping = webApp.getMetaModelFactory().createServletMapping();

	mapping.setName(servletName);
	if (jaxrpcServletURLPattern.endsWith("/"))
	{
	    mapping.setURLPattern(jaxrpcServletURLPattern + "*");
	}
	else
	{
	    mapping.setURLPattern(jaxrpcServletURLPattern + "/*");
	}

	webApp.addModelElement(mapping);
	
	
	return downloadServletComponent;
    }

    protected void patchWebXMLDD(ServletComponent servletComponent, String portComponentName, String webserviceDescriptionName)
    {
	if (log.isDebugEnabled()) log.debug("Changing the servlet-class to: "+WEB_SERVICES_SERVLET_NAME);
	
	Class c;
	try
	{

	    // A missing class is rethrown as NoClassDefFoundError, which stops installation before any
	    // mapping or parameter is added.
	    c = Class.forName(WEB_SERVICES_SERVLET_NAME);
	    servletComponent.setServletClass(c);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
	
	
	// If several mappings name the servlet, the last one wins. With none, the pattern stays null
	// and the provider is left unmapped.
	String servletUrlPattern = null;
	ServletMapping[] mappings = webApplication.getServletMappings();
	for (int i = 0; i < mappings.length; i++)
	{
	    if (servletComponent.getName().equals(mappings[i].getName()))
	    {
		servletUrlPattern = mappings[i].getURLPattern();
	    }
	}
	
	ServletComponent downloadServletComponent = addWSDLDownloadServlet(webApplication, servletComponent.getName(), servletUrlPattern);

	// The parameters come from a fresh DefaultMetaModelFactory, not from the application's own
	// factory.
	MetaModelFactory metaModelFactory = new DefaultMetaModelFactory();

	Parameter initParam;

	initParam = metaModelFactory.createParameter();
	initParam.setName("port-component-name");
	initParam.setValue(portComponentName);

	
	// The port servlet and its WSDL provider both receive this parameter and the one below, with
	// the same values.
	servletComponent.addModelElement(initParam);
	downloadServletComponent.addModelElement(initParam);

	{
	    initParam = metaModelFactory.createParameter();
	    initParam.setName("webservice-description-name");
	    initParam.setValue(webserviceDescriptionName);
	    
	    servletComponent.addModelElement(initParam);
	    downloadServletComponent.addModelElement(initParam);
	}

    }

}
