/*
 * Static lookups that find metamodel elements by name. They find a servlet component from a
 * servlet reference, a servlet mapping for a servlet component, and a session bean from a web
 * service EJB reference. Each lookup scans its candidates in order, returns the first whose name
 * equals the wanted one, and returns null when none matches.
 */
package com.obnefen.eas.web.webservices;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;

import org.apache.log4j.Category;

public class MetaModelUtil
{
    private static final Category log = 
	Category.getInstance(MetaModelUtil.class.getName());

    public static ServletComponent getServletComponent(WebApplication webApplication, ServletReference servletReference)
    {
	// Selects all WebComponent elements of the application. The match is returned cast to
	// ServletComponent.
	WebComponent[] webComponents =
	    (WebComponent[])webApplication.selectModelElements(
								      new TypePredicate(WebComponent.class), 
								      new WebComponent[0]);
	
	String servletLinkName = servletReference.getServletName();
	if (log.isDebugEnabled()) log.debug("Looking for web component: "+servletLinkName);

	for (int i=0; i<webComponents.length; i++)
	{
	    // Calling equals on the link name rather than on the component name means a component
	    // without a name is simply passed over.
	    if (servletLinkName.equals(webComponents[i].getName()))
	    {
		return (ServletComponent)webComponents[i];
	    }
	}
	return null;
    }

    public static ServletMapping getServletMapping(WebApplication webApplication, ServletComponent servletComponent)
    {
	ServletMapping[] servletMappings = webApplication.getServletMappings();
	// This matches on getServletName, while getServletComponent matches components by getName.
	String servletName = servletComponent.getServletName();

	for (int i=0; i< servletMappings.length; i++)
	{
	    if (servletMappings[i].getName().equals(servletName))
	    {
		return servletMappings[i];
	    }
	}
	return null;
    }

    public static EjbSessionComponent getEjbSessionComponent(EjbJar ejbJar, WebServiceEjbReference webServiceEjbReference)
    {
	EjbSessionComponent[] ejbSessionComponents =
	    ejbJar.getEjbSessionComponents();

	// Compared against each session component's getName, in array order.
	String ejbLinkName = webServiceEjbReference.getEjbLinkName();

	if (log.isDebugEnabled()) log.debug("Looking for session bean component: "+ejbLinkName);

	for (int i=0; i<ejbSessionComponents.length; i++)
	{
	    if (ejbLinkName.equals(ejbSessionComponents[i].getName()))
	    {
		return ejbSessionComponents[i];
	    }
	}

	return null;
    }
}
