/*
 * Collects the outcome of a portlet's action phase. Render parameters set by the portlet are kept
 * in a map and copied onto the render URL that the container asks for once processAction returns.
 * A redirect is passed to the servlet response and sets a flag, and after that every
 * render-parameter setter throws. Each setter validates all of its arguments before storing
 * anything, and debug logging only formats the values.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.PortletComponent;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.BaseURL;
import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class ActionResponseImpl extends PortletResponseImpl implements ActionResponse {
    static final Category log = Category.getInstance(ActionResponseImpl.class);
    /**
     * Each value is a String or a String[], depending on which setter stored it.
     * setRenderParameters replaces the whole map instead of merging into it.
     */
    protected Map renderParameters = new HashMap();
    /**
     * Set only after the servlet redirect returns normally; if httpRes.sendRedirect throws, the
     * flag stays false and the setters keep working.
     */
    protected boolean sendRedirectCalled = false;

    ActionResponseImpl(PortletComponent component, HttpServletRequest req, HttpServletResponse res, PortalContext portalContext, String windowId) {
        super(component, req, res, portalContext, windowId);
    }

    /**
     * Builds the URL through the parent, then applies every collected render parameter. It must
     * therefore run after processAction has finished setting them, and
     * PortletContainerImpl.doInteraction calls it as its last step.
     */
    public PortletURL createRenderURL() {
        PortletURL url = super.createRenderURL();
        ((BaseURL)url).setParameters(renderParameters);
        return url;
    }

    public PortletMode getPortletMode() {
        return null;
    }

    public Map getRenderParameterMap() {
        return null;
    }

    public WindowState getWindowState() {
        return null;
    }

    public void removePublicRenderParameter(String arg0) {}

    public void sendRedirect(String location) throws IOException {
        super.httpRes.sendRedirect(location);
        sendRedirectCalled = true;
    }

    public void sendRedirect(String location, String renderUrlParamName) throws IOException {
        throw new UnsupportedOperationException("NYI");
    }

    public void setEvent(QName arg0, Serializable arg1) {}

    public void setEvent(String arg0, Serializable arg1) {}

    /**
     * The redirect state is checked first, so after a redirect even a null key gives
     * IllegalStateException rather than IllegalArgumentException. The value is stored as a single
     * String and replaces any earlier entry for the key.
     */
    public void setRenderParameter(String key, String value) {
        if (sendRedirectCalled) {
            throw new IllegalStateException("sendRedirect already called");
        }

        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("setRenderParameter(").append(key).append(", ").append(value).append(")").toString());
        }

        renderParameters.put(key, value);
    }
    
    /**
     * Every element is checked before anything is stored, so a null in any position leaves the map
     * untouched. An empty array passes all checks and is stored as it is.
     */
    public void setRenderParameter(String key, String[] values) {
        if (sendRedirectCalled) {
            throw new IllegalStateException("sendRedirect already called");
        }

        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        if (values == null) {
            throw new IllegalArgumentException("values cannot be null");
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new IllegalArgumentException("value cannot be null");
            }
        }

        // Example: key k with values {"a","b"} logs setRenderParameter(k, [a, b]).
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int v = 0; v < values.length; v++) {
                sb.append(values[v]);
                if (v < values.length - 1) {
                    sb.append(", ");
                }
            }

            log.debug(new StringBuffer("setRenderParameter(").append(key).append(", [").append(sb).append("])").toString());
        }

        renderParameters.put(key, values);
    }

    /**
     * Only String[] values are accepted here, although the single-value setter stores plain
     * Strings. All entries are validated before the map is replaced, so one bad entry leaves the
     * earlier parameters in place. An empty map passes the checks and clears all parameters.
     */
    public void setRenderParameters(Map parameters) {
        if (sendRedirectCalled) {
            throw new IllegalStateException("sendRedirect already called");
        }

        if (parameters == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            if (entry.getKey() == null) {
                throw new IllegalArgumentException("Parameter map key cannot be null");
            }
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("Parameter map value cannot be null");
            }
            if (!(entry.getValue() instanceof String[])) {
                throw new IllegalArgumentException((new StringBuffer()).append("Parameter map value must be of type String[]").toString());
            }
        }

        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            // Example: entries a=>{"1","2"} and b=>{"3"} log setRenderParameters({a=>[1, 2],
            // b=>[3]}), in the map's iteration order.
            for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                sb.append(entry.getKey());
                sb.append("=>");
                if (entry.getValue() instanceof String[]) {
                    sb.append("[");
                    String values[] = (String[])entry.getValue();
                    for (int v = 0; v < values.length; v++) {
                        sb.append(values[v]);
                        if (v < values.length - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append("]");
                } else {
                    sb.append((entry.getValue()));
                }
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }


            log.debug(new StringBuffer("setRenderParameters({").append(sb).append("})").toString());
        }

        // The caller's map is copied. Changes the caller makes later do not reach the render URL.
        renderParameters = new HashMap(parameters);
    }
}
