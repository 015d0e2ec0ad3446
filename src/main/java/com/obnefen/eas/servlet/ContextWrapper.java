/*
 * Gives a tag file a page scope of its own while it shares request, session and application scope,
 * output, the body stack and dispatching with the invoking page. Page-scope reads and writes go to
 * a HashMap; any other scope and every remaining PageContext method are forwarded to the wrapped
 * context. EL names are resolved through getVariableResolver, which tries the own page scope,
 * forwards implicit objects, and otherwise falls back to the scope search of findAttribute.
 * release empties only the own page scope, while initialize is forwarded.
 */
package com.obnefen.eas.servlet;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.ErrorData;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context a tag file runs in. It keeps a page scope of its own and hands everything
 * else on to the page context of the invoking page, which getWrappedContext returns.
 */
public class ContextWrapper extends PageContext {

    protected PageContext wrapped;
    /**
     * Holds only this tag file's page attributes; it never stores a null value, because
     * setAttribute removes the name instead.
     */
    protected Map pageAttributes = new HashMap();

    /**
     * EL implicit object names resolved by the invoking page, so pageScope and pageContext in an
     * expression refer to that page, not to this wrapper.
     */
    private static final Set IMPLICIT_OBJECTS = new HashSet(Arrays.asList(new String[] {
        "pageContext", "pageScope", "requestScope", "sessionScope", "applicationScope",
        "param", "paramValues", "header", "headerValues", "initParam", "cookie"}));

    public ContextWrapper(PageContext wrapped) {
        this.wrapped = wrapped;
    }

    public JspContext getWrappedContext() {
        return wrapped;
    }

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response,
        String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
        throws IOException {
        // Forwarded without touching pageAttributes.
        wrapped.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
    }

    public void release() {
        // The wrapped context is not released here.
        pageAttributes.clear();
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    /**
     * A null value removes the attribute, as PageContext does.
     */
    public void setAttribute(String name, Object value, int scope) {
        // Every scope value other than PAGE_SCOPE, even an invalid one, is passed to the wrapped
        // context to handle.
        if (scope != PAGE_SCOPE) {
            wrapped.setAttribute(name, value, scope);
        } else if (value == null) {
            pageAttributes.remove(name);
        } else {
            pageAttributes.put(name, value);
        }
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            return pageAttributes.get(name);
        }
        return wrapped.getAttribute(name, scope);
    }

    /**
     * Searches the own page scope, then request, session and application scope. The page scope
     * of the invoking page is not searched.
     */
    public Object findAttribute(String name) {
        // getAttributesScope returns 0 when no scope holds the name, which is the not-found case
        // here.
        int scope = getAttributesScope(name);
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name) {
        // Removes from the own page scope, request scope, session scope when a session exists, and
        // application scope; the invoking page's page scope keeps its attribute.
        pageAttributes.remove(name);
        wrapped.removeAttribute(name, REQUEST_SCOPE);
        // Checking for a session first avoids asking for session scope on a page without one,
        // which PageContext rejects with an IllegalStateException.
        if (wrapped.getSession() != null) {
            wrapped.removeAttribute(name, SESSION_SCOPE);
        }
        wrapped.removeAttribute(name, APPLICATION_SCOPE);
    }

    public void removeAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE) {
            pageAttributes.remove(name);
        } else {
            wrapped.removeAttribute(name, scope);
        }
    }

    public int getAttributesScope(String name) {
        if (pageAttributes.containsKey(name)) {
            return PAGE_SCOPE;
        }
        // Scopes are tried in the order page, request, session, application, so a name held in
        // both request and application scope reports REQUEST_SCOPE.
        if (wrapped.getAttribute(name, REQUEST_SCOPE) != null) {
            return REQUEST_SCOPE;
        }
        if (wrapped.getSession() != null && wrapped.getAttribute(name, SESSION_SCOPE) != null) {
            return SESSION_SCOPE;
        }
        if (wrapped.getAttribute(name, APPLICATION_SCOPE) != null) {
            return APPLICATION_SCOPE;
        }
        // 0 matches none of the PageContext scope constants, which run from 1 to 4.
        return 0;
    }

    public Enumeration getAttributeNamesInScope(int scope) {
        if (scope == PAGE_SCOPE) {
            // The enumeration reads the live key set, so page attributes must not be set or
            // removed while it is in use.
            return Collections.enumeration(pageAttributes.keySet());
        }
        return wrapped.getAttributeNamesInScope(scope);
    }

    public JspWriter getOut() {
        return wrapped.getOut();
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return wrapped.getExpressionEvaluator();
    }

    /**
     * Names in the own page scope win; the implicit objects are resolved by the invoking page,
     * and other names are looked up as findAttribute does.
     */
    public VariableResolver getVariableResolver() {
        // A new resolver on each call; it reads pageAttributes when resolveVariable runs, not when
        // it is created.
        return new VariableResolver() {
            public Object resolveVariable(String name) throws ELException {
                // The own page scope wins even over implicit objects: a tag-file attribute named
                // "param" hides the implicit param map.
                Object value = pageAttributes.get(name);
                if (value != null) {
                    return value;
                }
                if (IMPLICIT_OBJECTS.contains(name)) {
                    return wrapped.getVariableResolver().resolveVariable(name);
                }
                // findAttribute checks the own page scope again before request, session and
                // application; a name found nowhere gives null, not an exception.
                return findAttribute(name);
            }
        };
    }

    public JspWriter pushBody(Writer writer) {
        // The body stack belongs to the invoking page, so after pushBody here getOut returns the
        // pushed body on both contexts.
        return wrapped.pushBody(writer);
    }

    public BodyContent pushBody() {
        return wrapped.pushBody();
    }

    public JspWriter popBody() {
        return wrapped.popBody();
    }

    public HttpSession getSession() {
        return wrapped.getSession();
    }

    public Object getPage() {
        return wrapped.getPage();
    }

    public ServletRequest getRequest() {
        return wrapped.getRequest();
    }

    public ServletResponse getResponse() {
        return wrapped.getResponse();
    }

    public Exception getException() {
        return wrapped.getException();
    }

    public ServletConfig getServletConfig() {
        return wrapped.getServletConfig();
    }

    public ServletContext getServletContext() {
        return wrapped.getServletContext();
    }

    public ErrorData getErrorData() {
        return wrapped.getErrorData();
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        wrapped.forward(relativeUrlPath);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        wrapped.include(relativeUrlPath);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        wrapped.include(relativeUrlPath, flush);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        wrapped.handlePageException(e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        wrapped.handlePageException(t);
    }
}
