/*
 * Presents an EasWebApplication as a ServletContext and portlet container, passing most calls
 * straight to it. The dispatchers it hands out and the portlet interaction and markup calls run
 * with the application's class loader as the thread context class loader and put the caller's
 * loader back in finally. Version numbers and the class loader are read by casting the application
 * to AbstractJ2EEModule.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.impl.AbstractJ2EEModule;
import com.obnefen.eas.portlet.api.PortletContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortalContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletContextWrapper implements ServletContext, PortletContainer
{
    /**
     * Receiver of the delegated calls; it must also be an AbstractJ2EEModule for the version and
     * class loader lookups.
     */
    EasWebApplication webApp;

    public ServletContextWrapper(EasWebApplication webApp)
    {
    	this.webApp = webApp;
    }

    public ServletContext getContext(String uri)
    {
        return webApp.getContext(uri);
    }

    public int getMajorVersion()
    {
        return ((AbstractJ2EEModule) webApp).getMajorVersion();
    }

    public int getMinorVersion()
    {
    	return ((AbstractJ2EEModule) webApp).getMinorVersion(); 
    }

    public String getMimeType(String filename)
    {
        return webApp.getMimeType(filename);
    }

    public Set getResourcePaths(String path)
    {
        return webApp.getResourcePaths(path);
    }

    public URL getResource(String path) throws MalformedURLException
    {
        return webApp.getResource(path);
    }

    public InputStream getResourceAsStream(String path)
    {
        return webApp.getResourceAsStream(path);
    }

    public RequestDispatcher getRequestDispatcher(String uri)
    {
        // The application's class loader is captured when the dispatcher is created, not when it
        // is used.
        return new RequestDispatcherWrapper(
        		webApp.getRequestDispatcher(uri), 
        		((AbstractJ2EEModule) webApp).getClassLoader());
    }

    public RequestDispatcher getNamedDispatcher(String uri)
    {
        // Null is passed through unwrapped, so callers can still detect an unknown servlet name.
        RequestDispatcher namedDispatcher = webApp.getNamedDispatcher(uri);
        if (namedDispatcher == null) {
            return null;
        }
        return new RequestDispatcherWrapper(
        		namedDispatcher, 
        		((AbstractJ2EEModule) webApp).getClassLoader());
    }

    public Servlet getServlet(String name) throws ServletException
    {
        return webApp.getServlet(name);
    }

    public Enumeration getServlets()
    {
        return webApp.getServlets();
    }

    public Enumeration getServletNames()
    {
        return webApp.getServletNames();
    }

    public void log(String msg)
    {
        webApp.log(msg);
    }

    public void log(Exception ex, String msg)
    {
        webApp.log(ex, msg);
    }

    public void log(String msg, Throwable th)
    {
        webApp.log(msg, th);
    }

    public String getRealPath(String name)
    {
        return webApp.getRealPath(name);
    }

    public String getServerInfo()
    {
        return webApp.getServerInfo();
    }

    public String getInitParameter(String name)  {
    	return null;
    }

    public Enumeration getInitParameterNames()
    {
        return webApp.getInitParameterNames();
    }

    public Object getAttribute(String name)
    {
        return webApp.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        return webApp.getAttributeNames();
    }

    public void setAttribute(String name, Object value)
    {
        webApp.setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        webApp.removeAttribute(name);
    }

    public String getServletContextName()
    {
        return webApp.getServletContextName();
    }

    /**
     * Runs dispatches with the web application's class loader as context class loader.
     */
    class RequestDispatcherWrapper implements RequestDispatcher
    {
    	/**
    	 * The dispatcher that does the real work, and the loader installed around each of its
    	 * calls.
    	 */
    	RequestDispatcher delegate;
    	ClassLoader classLoader;
    	RequestDispatcherWrapper(RequestDispatcher delegate, ClassLoader classLoader) {
    		this.delegate = delegate;
    		this.classLoader = classLoader;
    	}
		@Override
		public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
	        // The caller's loader is saved and restored in finally, so the thread leaves the
	        // forward with its original loader even if the target throws.
	        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
	        try {
	        	Thread.currentThread().setContextClassLoader(classLoader);
	        	delegate.forward(req, res);
	        } finally {
	        	Thread.currentThread().setContextClassLoader(oldCl);
	        } 
		}
		@Override
		public void include(ServletRequest req, ServletResponse res) throws ServletException, IOException {
	        // Same loader swap as forward, applied around the include.
	        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
	        try {
	        	Thread.currentThread().setContextClassLoader(classLoader);
	        	delegate.include(req, res);
	        } finally {
	        	Thread.currentThread().setContextClassLoader(oldCl);
	        } 
		}
    }

	/**
	 * Runs the portlet action under the application's class loader and returns the URL the
	 * application produces; the caller's loader is restored even on failure.
	 */
	public PortletURL doInteraction(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode mode) 
    		throws PortletException, IOException {
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        try {
        	Thread.currentThread().setContextClassLoader(((AbstractJ2EEModule) webApp).getClassLoader()); 

        	return webApp.doInteraction(portalContext, req, res, portletName, windowId, mode);
        } finally {
        	Thread.currentThread().setContextClassLoader(oldCl);
        } 
	}

	/**
	 * Renders portlet markup under the application's class loader, restoring the caller's loader
	 * afterwards.
	 */
	public void getMarkup(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode portletMode) 
    		throws PortletException, IOException
	{
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        try {
        	Thread.currentThread().setContextClassLoader(((AbstractJ2EEModule) webApp).getClassLoader()); 

        	webApp.getMarkup(portalContext, req, res, portletName, windowId, portletMode);
        } finally {
        	Thread.currentThread().setContextClassLoader(oldCl);
        } 
	}
}
