/*
 * Contract for a deployed web application inside the container: it is both a metamodel
 * WebApplication and the ServletContext handed to servlets, and adds container and naming wiring,
 * class loading, sessions, security lookup, filter and listener lifecycle, servlet installation
 * and request event notification.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.impl.AbstractWebComponent;
import com.obnefen.eas.api.tcp.Endpoint;

import java.util.Map;

import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface WebConApplication extends WebApplication, ServletContext
{
	/**
	 * Declared to throw any Exception, so callers must catch broadly.
	 */
	void init() throws Exception;
	
	void setContainer(WebContainer container);
	WebContainer getContainer();
	
	void setNamingContext(Context namingContext);
	Context getNamingContext();

	void setRequestDispatcherFactory(RequestDispatcherFactory factory);

	ClassLoader getClassLoader();
	void setClassLoader(ClassLoader loader);

	HttpSession getSession(boolean b, HttpServletRequest request, HttpServletResponse response);

	SecurityConstraint getSecurityConstraint(String pattern, String method);

	Authenticator getAuthenticator();

	void startListeners();

	void stop();
	/**
	 * Filter start and stop report success as a boolean, while stop itself returns nothing.
	 */
	boolean startFilters();
	boolean stopFilters();

	void loadServlets();

	Map getFilterConfigs();
	
	void doSessionCleanup();
	
	/**
	 * installServlet builds a component from names, mapping and class and returns it;
	 * installComponent takes one already built under the given name.
	 */
	ServletComponent installServlet(String servletName, String implClass, String mapping, Class servletClass, String displayName);
	void installComponent(AbstractWebComponent servletComponent, String servletName);

	void notifyServletRequestAttributeSet(HttpServletRequest aRequest, String aName, Object oldValue, Object newValue);
	void notifyServletRequestAttributeRemove(HttpServletRequest aRequest, String aName, Object value);
	void notifyServletRequestInit(HttpServletRequest aRequest);
	void notifyServletRequestDestroy(HttpServletRequest aRequest);
	
	Map getAttributeMap();
	Map getInitParameterMap();
	
	Endpoint[] getRegisteredEndpoints();
}
