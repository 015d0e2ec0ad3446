/*
 * Adapts an incoming HTTP request to the portlet action-request interface. Body-related calls
 * (encoding, length, content type, input stream, reader) go straight to the wrapped servlet
 * request, which the parent class holds as httpReq. The component, contexts, mode, preferences and
 * window id are passed up to the parent unchanged, and PortletContainerImpl builds one instance
 * for each action call.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortalContext;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ActionRequestImpl extends PortletRequestImpl implements ActionRequest {
    
    /**
     * Package-private, so only code in this package creates it; the container passes a null
     * portlet mode here for the action phase.
     */
    ActionRequestImpl(ContainerPortletComponent component, HttpServletRequest httpReq, PortalContext portalContext, PortletContext portletContext, PortletMode portletMode, PortletPreferences preferences, String windowId) {
        super(component, httpReq, portalContext, portletContext, portletMode, preferences, windowId);
    }

    public String getCharacterEncoding() {
        return httpReq.getCharacterEncoding();
    }

    public int getContentLength() {
        return httpReq.getContentLength();
    }

    public String getContentType() {
        return httpReq.getContentType();
    }

    /**
     * Returns the servlet input stream itself, so reading it consumes the body for anything else
     * on the same request. The servlet API also lets a request use only one of getInputStream and
     * getReader.
     */
    public InputStream getPortletInputStream() throws IOException {
        return httpReq.getInputStream();
    }

    public String getMethod() {
        return null;
    }

    public Cookie[] getCookies() {
        return null;
    }

    public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
        return httpReq.getReader();
    }

    public Map getPrivateParameterMap() {
        return null;
    }

    public Map getPublicParameterMap() {
        return null;
    }

    public String getWindowID() {
        return null;
    }

    /**
     * Under the servlet request rules, this takes effect only if called before the body is read
     * through getReader.
     */
    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
        httpReq.setCharacterEncoding(enc);
    }
}
