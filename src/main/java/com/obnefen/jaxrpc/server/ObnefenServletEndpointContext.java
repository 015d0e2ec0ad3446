/*
 * Adapts the JAX-RPC endpoint context to one servlet request. The message context and servlet
 * context are returned exactly as they were passed to the constructor. Principal, session and role
 * checks are delegated to the wrapped HttpServletRequest each time they are called.
 */
package com.obnefen.jaxrpc.server;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServletEndpointContext;

public class ObnefenServletEndpointContext implements ServletEndpointContext {
    protected HttpServletRequest httpServletRequest;
    protected MessageContext messageContext;
    protected ServletContext servletContext;
    
    public ObnefenServletEndpointContext(HttpServletRequest httpServletRequest, MessageContext messageContext, ServletContext servletContext) {
        this.httpServletRequest = httpServletRequest;
        this.messageContext = messageContext;
        this.servletContext = servletContext;
    }
    
    public MessageContext getMessageContext() {
        return this.messageContext;
    }
    
    public Principal getUserPrincipal() {
        return this.httpServletRequest.getUserPrincipal();
    }
    
    /**
     * getSession() with no argument creates a session when the request has none, so calling this
     * method can start a new session.
     */
    public HttpSession getHttpSession() {
        return this.httpServletRequest.getSession();
    }
    
    public ServletContext getServletContext() {
        return this.servletContext;
    }
    
    public boolean isUserInRole(String role) {
        return this.httpServletRequest.isUserInRole(role);
    }
    
}
