package com.obnefen.jaxrpc.server;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Does the work of a WSDLProviderServlet (implemented by DefaultWSDLProviderServletDelegate).
 */
public interface WSDLProviderServletDelegate {

    /**
     * servletContext must be the container's WebConApplication; sessionBeanName is null for a
     * servlet endpoint.
     */
    public void init(ServletContext servletContext, String webserviceDescriptionName, String portComponentName, String sessionBeanName);

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
