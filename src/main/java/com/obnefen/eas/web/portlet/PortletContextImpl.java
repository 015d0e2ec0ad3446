/*
 * Presents the web application to portlets as their portlet context. Attributes, init parameters,
 * resources, MIME types and logging are forwarded straight to it. Because attributes are stored in
 * the web application, values set here are visible to its servlets and the reverse. It reports
 * portlet API version 2.0 and wraps servlet dispatchers in portlet dispatchers.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.web.container.EasWebApplication;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.RequestDispatcher;

public class PortletContextImpl implements PortletContext {
    private final EasWebApplication webApp;

    public PortletContextImpl(EasWebApplication webApp) {
        this.webApp = webApp;
    }

    public Object getAttribute(String name) {
        return webApp.getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return webApp.getAttributeNames();
    }

    public Enumeration getContainerRuntimeOptions() {
        return null;
    }

    public String getInitParameter(String name) {
        return webApp.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        return webApp.getInitParameterNames();
    }

    /**
     * Together with getMinorVersion, this reports version 2.0 of the portlet API.
     */
    public int getMajorVersion() {
        return 2;
    }

    public String getMimeType(String file) {
        return webApp.getMimeType(file);
    }

    public int getMinorVersion() {
        return 0;
    }

    /**
     * Returns a new wrapper, or null when the web application finds no dispatcher under that
     * name.
     */
    public PortletRequestDispatcher getNamedDispatcher(String name) {
        RequestDispatcher namedDispatcher = webApp.getNamedDispatcher(name);
        if (namedDispatcher == null) {
            return null;
        }
        return new PortletRequestDispatcherImpl(namedDispatcher);
    }

    /**
     * The cast requires the web application object to be a DefaultWebApplication; any other
     * implementation throws ClassCastException here.
     */
    public String getPortletContextName() {
        return ((DefaultWebApplication)webApp).getDisplayName();
    }

    public String getRealPath(String path) {
        return webApp.getRealPath(path);
    }

    /**
     * Returns a new wrapper whatever the web application returns for the path.
     */
    public PortletRequestDispatcher getRequestDispatcher(String path) {
        RequestDispatcher requestDispatcher = webApp.getRequestDispatcher(path);
        return new PortletRequestDispatcherImpl(requestDispatcher);
    }

    public URL getResource(String path) throws MalformedURLException {
        return webApp.getResource(path);
    }

    public InputStream getResourceAsStream(String path) {
        return webApp.getResourceAsStream(path);
    }

    public Set getResourcePaths(String path) {
        return webApp.getResourcePaths(path);
    }

    public String getServerInfo() {
        return webApp.getServerInfo();
    }

    /**
     * Messages go to the web application's log, so portlet and servlet logging for the application
     * end up in the same place.
     */
    public void log(String msg) {
        webApp.log(msg);
    }

    public void log(String message, Throwable throwable) {
        webApp.log(message, throwable);
    }

    public void removeAttribute(String name) {
        webApp.removeAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        webApp.setAttribute(name, value);
    }

}
