package com.obnefen.jaxrpc.server;

import com.obnefen.eas.launcher.Launcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet the web service installer puts in place of a port component's servlet class. It
 * reads the port from its init parameters and passes the requests to a
 * DefaultJAXRPCServletDelegate.
 */
public class JAXRPCServlet extends HttpServlet {

    protected static final String DELEGATE_CLASS = "com.obnefen.jaxrpc.server.DefaultJAXRPCServletDelegate";

    protected JAXRPCServletDelegate delegate;

    public void init() throws ServletException {
        try {
            delegate = (JAXRPCServletDelegate) Launcher.newEASClass(DELEGATE_CLASS);
        } catch (Exception e) {
            throw new ServletException("Could not create " + DELEGATE_CLASS, e);
        }
        delegate.init(getServletContext(), getInitParameter("webservice-description-name"),
            getInitParameter("port-component-name"), getInitParameter("session-bean-name"));
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doGet(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doPost(req, resp);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        delegate.doPut(req, resp);
    }
}
