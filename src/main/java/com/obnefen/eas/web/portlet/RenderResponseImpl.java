/*
 * Adapts the servlet response held by the superclass in httpRes to the portlet RenderResponse
 * interface. Every output, buffer, encoding, content-type and locale method casts httpRes to
 * ServletResponse and forwards the call unchanged, so the portlet writes straight into the servlet
 * response. setTitle and setNextPossiblePortletModes have no effect, and getCacheControl returns
 * null.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.PortletComponent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.portlet.CacheControl;
import javax.portlet.PortalContext;
import javax.portlet.RenderResponse;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenderResponseImpl extends PortletResponseImpl implements RenderResponse {

    public RenderResponseImpl(PortletComponent portlet, HttpServletRequest req, HttpServletResponse res, PortalContext portalContext, String windowId) {
        super(portlet, req, res, portalContext, windowId);
    }

    public void flushBuffer() throws IOException {
        ((ServletResponse)super.httpRes).flushBuffer();
    }

    public int getBufferSize() {
        return ((ServletResponse)super.httpRes).getBufferSize();
    }

    public String getCharacterEncoding() {
        return ((ServletResponse)super.httpRes).getCharacterEncoding();
    }

    public String getContentType() {
        return ((ServletResponse)super.httpRes).getContentType();
    }

    public Locale getLocale() {
        return ((ServletResponse)super.httpRes).getLocale();
    }

    /**
     * The portlet stream is the servlet's own output stream, so under the servlet rules a response
     * that has already handed out getWriter throws IllegalStateException here, and the reverse.
     */
    public OutputStream getPortletOutputStream() throws IOException {
        return ((ServletResponse)super.httpRes).getOutputStream();
    }

    public PrintWriter getWriter() throws IOException {
        return ((ServletResponse)super.httpRes).getWriter();
    }

    public boolean isCommitted() {
        return ((ServletResponse)super.httpRes).isCommitted();
    }

    /**
     * Forwarded as is: the servlet reset clears buffered content, status and headers, and throws
     * IllegalStateException once the response is committed.
     */
    public void reset() {
        ((ServletResponse)super.httpRes).reset();
    }

    public void resetBuffer() {
        ((ServletResponse)super.httpRes).resetBuffer();
    }

    public void setBufferSize(int size) {
        ((ServletResponse)super.httpRes).setBufferSize(size);
    }

    public void setContentType(String type) {
        ((ServletResponse)super.httpRes).setContentType(type);
    }

    public void setTitle(String title) {
        // The title is ignored
    }

    public ServletResponse getHttpResponse() {
        return super.httpRes;
    }

    @Override
    public void setNextPossiblePortletModes(Collection array) {
         // Do nothing
    }

    @Override
    public CacheControl getCacheControl() {
        // No cache control object exists for this response, so null is returned.
        return null;
    }
}
