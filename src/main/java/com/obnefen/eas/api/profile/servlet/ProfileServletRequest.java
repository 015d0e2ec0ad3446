/*
 * Adds timing to every ServletRequest call by decorating a request: each method calls enter on its
 * own ProfileOperation, forwards the call to the wrapped request, and calls exit in a finally
 * block. Each operation is looked up once, when the class loads, from the "Servlet" category,
 * keyed by the ServletRequest method name and its parameter types. The constructor is private, so
 * callers outside the class get instances only through the static wrap, which is paired with
 * unwrap. wrap hands HTTP requests to ProfileHttpServletRequest and returns the request unchanged
 * when profiling is disabled. getRequestDispatcher also wraps the dispatcher it returns, so calls
 * made through that dispatcher are profiled as well.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

import javax.servlet.ServletRequest;

/**
 * 
 * @see javax.servlet.ServletRequest
 */
public class ProfileServletRequest implements ServletRequest {
    /**
     * The request every call is forwarded to, fixed at construction; wrap returns null inputs
     * before building a wrapper, so instances made through wrap always hold a non-null request.
     */
    private final ServletRequest ref;

    /**
     * Private so that creation goes through wrap, which first handles null, disabled profiling,
     * requests that are already wrapped, and HTTP requests.
     */
    private ProfileServletRequest(ServletRequest ref) {
        this.ref = ref;
    }

    /**
     * Every operation below comes from this single category; each lookup passes
     * ServletRequest.class, a method name and the exact parameter types, so a name and signature
     * together pick the interface method that the operation times.
     */
    private static final ProfileCategory cat = Profiler.getCategory("Servlet");
    private static final ProfileOperation equalsOp = cat.getOperation(ServletRequest.class, "equals", new Class[] { java.lang.Object.class });
    private static final ProfileOperation remoteHostOp = cat.getOperation(ServletRequest.class, "getRemoteHost", new Class[] {});
    private static final ProfileOperation setAttributeOp = cat.getOperation(ServletRequest.class, "setAttribute", new Class[] { java.lang.String.class, java.lang.Object.class });
    private static final ProfileOperation removeAttributeOp = cat.getOperation(ServletRequest.class, "removeAttribute", new Class[] { java.lang.String.class });
    private static final ProfileOperation protocolOp = cat.getOperation(ServletRequest.class, "getProtocol", new Class[] {});
    private static final ProfileOperation isSecureOp = cat.getOperation(ServletRequest.class, "isSecure", new Class[] {});
    private static final ProfileOperation parameterOp = cat.getOperation(ServletRequest.class, "getParameter", new Class[] { java.lang.String.class });
    private static final ProfileOperation schemeOp = cat.getOperation(ServletRequest.class, "getScheme", new Class[] {});
    private static final ProfileOperation parameterValuesOp = cat.getOperation(ServletRequest.class, "getParameterValues", new Class[] { java.lang.String.class });
    private static final ProfileOperation readerOp = cat.getOperation(ServletRequest.class, "getReader", new Class[] {});
    private static final ProfileOperation contentLengthOp = cat.getOperation(ServletRequest.class, "getContentLength", new Class[] {});
    private static final ProfileOperation attributeNamesOp = cat.getOperation(ServletRequest.class, "getAttributeNames", new Class[] {});
    private static final ProfileOperation parameterMapOp = cat.getOperation(ServletRequest.class, "getParameterMap", new Class[] {});
    private static final ProfileOperation localeOp = cat.getOperation(ServletRequest.class, "getLocale", new Class[] {});
    private static final ProfileOperation localesOp = cat.getOperation(ServletRequest.class, "getLocales", new Class[] {});
    private static final ProfileOperation hashCodeOp = cat.getOperation(ServletRequest.class, "hashCode", new Class[] {});
    private static final ProfileOperation localPortOp = cat.getOperation(ServletRequest.class, "getLocalPort", new Class[] {});
    private static final ProfileOperation localNameOp = cat.getOperation(ServletRequest.class, "getLocalName", new Class[] {});
    private static final ProfileOperation remotePortOp = cat.getOperation(ServletRequest.class, "getRemotePort", new Class[] {});
    private static final ProfileOperation inputStreamOp = cat.getOperation(ServletRequest.class, "getInputStream", new Class[] {});
    private static final ProfileOperation setCharacterEncodingOp = cat.getOperation(ServletRequest.class, "setCharacterEncoding", new Class[] { java.lang.String.class });
    /**
     * equals, hashCode and toString come from Object, but they are looked up and timed against
     * ServletRequest.class like the interface methods.
     */
    private static final ProfileOperation toStringOp = cat.getOperation(ServletRequest.class, "toString", new Class[] {});
    private static final ProfileOperation localAddrOp = cat.getOperation(ServletRequest.class, "getLocalAddr", new Class[] {});
    private static final ProfileOperation remoteAddrOp = cat.getOperation(ServletRequest.class, "getRemoteAddr", new Class[] {});
    private static final ProfileOperation requestDispatcherOp = cat.getOperation(ServletRequest.class, "getRequestDispatcher", new Class[] { java.lang.String.class });
    private static final ProfileOperation characterEncodingOp = cat.getOperation(ServletRequest.class, "getCharacterEncoding", new Class[] {});
    private static final ProfileOperation attributeOp = cat.getOperation(ServletRequest.class, "getAttribute", new Class[] { java.lang.String.class });
    private static final ProfileOperation realPathOp = cat.getOperation(ServletRequest.class, "getRealPath", new Class[] { java.lang.String.class });
    private static final ProfileOperation parameterNamesOp = cat.getOperation(ServletRequest.class, "getParameterNames", new Class[] {});
    private static final ProfileOperation serverPortOp = cat.getOperation(ServletRequest.class, "getServerPort", new Class[] {});
    private static final ProfileOperation serverNameOp = cat.getOperation(ServletRequest.class, "getServerName", new Class[] {});
    private static final ProfileOperation contentTypeOp = cat.getOperation(ServletRequest.class, "getContentType", new Class[] {});

    @Override
    public boolean equals(java.lang.Object obj) {
        // enter is called inside the try, so the finally block calls exit even if enter itself
        // throws; every method below uses the same pattern.
        try {
            equalsOp.enter();
            // Comparing against another wrapper compares the two underlying requests, so two
            // wrappers around the same request are equal.
            if (obj instanceof ProfileServletRequest) {
                return ref.equals(((ProfileServletRequest) obj).ref);
            }
            // Otherwise the wrapped request decides, so a wrapper can equal its own unwrapped
            // request; whether the reverse comparison holds depends on the delegate's own equals.
            return ref.equals(obj);
        } finally {
            equalsOp.exit();
        }
    }

    /**
     * Returns the request underneath a profiling wrapper, whether or not profiling is enabled.
     */
    public static ServletRequest unwrap(ServletRequest r) {
        // A null input is passed straight through, matching wrap.
        if (r == null) {
            return r;
        }
        // HTTP requests are checked first and handed to ProfileHttpServletRequest.unwrap, because
        // wrap routes them to that wrapper rather than to this class.
        if (r instanceof javax.servlet.http.HttpServletRequest) {
            return ProfileHttpServletRequest.unwrap((javax.servlet.http.HttpServletRequest) r);
        }
        if (r instanceof ProfileServletRequest) {
            // Removing one layer is enough, because wrap returns an existing ProfileServletRequest
            // as is instead of wrapping it again.
            return ((ProfileServletRequest) r).ref;
        }
        // Anything else is not one of these wrappers and is returned unchanged. This method never
        // checks Profiler.isEnabled, so requests wrapped while profiling was on can still be
        // unwrapped after it is turned off.
        return r;
    }

    /**
     * Wraps the request in a profiling wrapper, if profiling is enabled.
     */
    public static ServletRequest wrap(ServletRequest r) {
        // Profiling is checked on every call, so turning it on affects only requests wrapped
        // afterwards; while it is off, callers get the original object back.
        if (r == null || !Profiler.isEnabled()) {
            return r;
        }
        // Returning an existing wrapper unchanged prevents nesting, so each call is entered and
        // exited on its operation only once.
        if (r instanceof ProfileServletRequest) {
            return r;
        }
        // HTTP requests get the HTTP wrapper, so the result still implements HttpServletRequest
        // and callers can cast it back.
        if (r instanceof javax.servlet.http.HttpServletRequest) {
            return ProfileHttpServletRequest.wrap((javax.servlet.http.HttpServletRequest) r);
        }
        // Any exception from construction is rethrown as ExceptionInInitializerError, which is an
        // Error, so a caller that catches only Exception will not catch it.
        try {
            return (ServletRequest) new ProfileServletRequest(r);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * This and the plain getters and setters that follow forward their arguments and results
     * unchanged, including null, between enter and exit.
     */
    @Override
    public java.lang.String getRemoteHost() {
        try {
            remoteHostOp.enter();
            return ref.getRemoteHost();
        } finally {
            remoteHostOp.exit();
        }
    }

    @Override
    public void setAttribute(java.lang.String arg0, java.lang.Object arg1) {
        try {
            setAttributeOp.enter();
            ref.setAttribute(arg0, arg1);
        } finally {
            setAttributeOp.exit();
        }

    }

    @Override
    public void removeAttribute(java.lang.String arg0) {
        try {
            removeAttributeOp.enter();
            ref.removeAttribute(arg0);
        } finally {
            removeAttributeOp.exit();
        }

    }

    @Override
    public java.lang.String getProtocol() {
        try {
            protocolOp.enter();
            return ref.getProtocol();
        } finally {
            protocolOp.exit();
        }
    }

    @Override
    public boolean isSecure() {
        try {
            isSecureOp.enter();
            return ref.isSecure();
        } finally {
            isSecureOp.exit();
        }
    }

    @Override
    public java.lang.String getParameter(java.lang.String arg0) {
        try {
            parameterOp.enter();
            return ref.getParameter(arg0);
        } finally {
            parameterOp.exit();
        }
    }

    @Override
    public java.lang.String getScheme() {
        try {
            schemeOp.enter();
            return ref.getScheme();
        } finally {
            schemeOp.exit();
        }
    }

    @Override
    public java.lang.String[] getParameterValues(java.lang.String arg0) {
        try {
            parameterValuesOp.enter();
            return ref.getParameterValues(arg0);
        } finally {
            parameterValuesOp.exit();
        }
    }

    @Override
    public java.io.BufferedReader getReader() throws java.io.IOException {
        // The timed span covers only obtaining the reader, not reading from it; an IOException
        // from the delegate propagates after exit has run.
        try {
            readerOp.enter();
            return ref.getReader();
        } finally {
            readerOp.exit();
        }
    }

    @Override
    public int getContentLength() {
        try {
            contentLengthOp.enter();
            return ref.getContentLength();
        } finally {
            contentLengthOp.exit();
        }
    }

    /**
     * The enumeration is returned without a wrapper, so iterating it is not timed.
     */
    @Override
    public java.util.Enumeration getAttributeNames() {
        try {
            attributeNamesOp.enter();
            return ref.getAttributeNames();
        } finally {
            attributeNamesOp.exit();
        }
    }

    /**
     * The map comes straight from the delegate, so later lookups in it are not profiled.
     */
    @Override
    public java.util.Map getParameterMap() {
        try {
            parameterMapOp.enter();
            return ref.getParameterMap();
        } finally {
            parameterMapOp.exit();
        }
    }

    @Override
    public java.util.Locale getLocale() {
        try {
            localeOp.enter();
            return ref.getLocale();
        } finally {
            localeOp.exit();
        }
    }

    @Override
    public java.util.Enumeration getLocales() {
        try {
            localesOp.enter();
            return ref.getLocales();
        } finally {
            localesOp.exit();
        }
    }

    /**
     * Uses the delegate's hash, so two wrappers around the same request hash alike, which agrees
     * with equals above.
     */
    @Override
    public int hashCode() {
        try {
            hashCodeOp.enter();
            return ref.hashCode();
        } finally {
            hashCodeOp.exit();
        }
    }

    @Override
    public int getLocalPort() {
        try {
            localPortOp.enter();
            return ref.getLocalPort();
        } finally {
            localPortOp.exit();
        }
    }

    @Override
    public java.lang.String getLocalName() {
        try {
            localNameOp.enter();
            return ref.getLocalName();
        } finally {
            localNameOp.exit();
        }
    }

    @Override
    public int getRemotePort() {
        try {
            remotePortOp.enter();
            return ref.getRemotePort();
        } finally {
            remotePortOp.exit();
        }
    }

    /**
     * The stream is not wrapped, so reads from it fall outside the timed span.
     */
    @Override
    public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException {
        try {
            inputStreamOp.enter();
            return ref.getInputStream();
        } finally {
            inputStreamOp.exit();
        }
    }

    /**
     * An UnsupportedEncodingException from the delegate passes through unchanged, after exit has
     * run.
     */
    @Override
    public void setCharacterEncoding(java.lang.String arg0) throws java.io.UnsupportedEncodingException {
        try {
            setCharacterEncodingOp.enter();
            ref.setCharacterEncoding(arg0);
        } finally {
            setCharacterEncodingOp.exit();
        }
    }

    /**
     * Returns the underlying request's text, so log output looks the same whether or not the
     * request is wrapped.
     */
    @Override
    public java.lang.String toString() {
        try {
            toStringOp.enter();
            return ref.toString();
        } finally {
            toStringOp.exit();
        }
    }

    @Override
    public java.lang.String getLocalAddr() {
        try {
            localAddrOp.enter();
            return ref.getLocalAddr();
        } finally {
            localAddrOp.exit();
        }
    }

    @Override
    public java.lang.String getRemoteAddr() {
        try {
            remoteAddrOp.enter();
            return ref.getRemoteAddr();
        } finally {
            remoteAddrOp.exit();
        }
    }

    @Override
    public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String arg0) {
        // The dispatcher is wrapped with ProfileRequestDispatcher.wrap inside the timed span, so
        // the cost of wrapping counts toward getRequestDispatcher.
        try {
            requestDispatcherOp.enter();
            return ProfileRequestDispatcher.wrap(ref.getRequestDispatcher(arg0));
        } finally {
            requestDispatcherOp.exit();
        }
    }

    @Override
    public java.lang.String getCharacterEncoding() {
        try {
            characterEncodingOp.enter();
            return ref.getCharacterEncoding();
        } finally {
            characterEncodingOp.exit();
        }
    }

    @Override
    public java.lang.Object getAttribute(java.lang.String arg0) {
        try {
            attributeOp.enter();
            return ref.getAttribute(arg0);
        } finally {
            attributeOp.exit();
        }
    }

    /**
     * The path is forwarded as given; any mapping to a real path is done by the delegate.
     */
    @Override
    public java.lang.String getRealPath(java.lang.String arg0) {
        try {
            realPathOp.enter();
            return ref.getRealPath(arg0);
        } finally {
            realPathOp.exit();
        }
    }

    @Override
    public java.util.Enumeration getParameterNames() {
        try {
            parameterNamesOp.enter();
            return ref.getParameterNames();
        } finally {
            parameterNamesOp.exit();
        }
    }

    @Override
    public int getServerPort() {
        try {
            serverPortOp.enter();
            return ref.getServerPort();
        } finally {
            serverPortOp.exit();
        }
    }

    @Override
    public java.lang.String getServerName() {
        try {
            serverNameOp.enter();
            return ref.getServerName();
        } finally {
            serverNameOp.exit();
        }
    }

    /**
     * Returns the delegate's content type unchanged, including null when the delegate reports
     * none.
     */
    @Override
    public java.lang.String getContentType() {
        try {
            contentTypeOp.enter();
            return ref.getContentType();
        } finally {
            contentTypeOp.exit();
        }
    }

}
