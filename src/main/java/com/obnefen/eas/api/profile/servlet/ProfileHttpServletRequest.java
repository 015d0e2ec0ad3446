/*
 * Wraps a servlet container's HTTP request so that each call made through the HttpServletRequest
 * interface is reported to the profiler and then forwarded to the container's own object. When the
 * class is initialized, it looks up one ProfileOperation per interface method in the "Servlet"
 * category, keyed by the interface class, the method name and the parameter types. Instances are
 * made only through wrap, which hands back the request untouched when it is null, when profiling
 * is off, or when it is already wrapped. unwrap recovers the inner request. Each delegating method
 * brackets its forwarded call with enter and exit on its operation, and getSession and
 * getRequestDispatcher also pass their results through their own wrap helpers before returning.
 */
package com.obnefen.eas.api.profile.servlet;

import com.obnefen.eas.api.profile.ProfileCategory;
import com.obnefen.eas.api.profile.ProfileOperation;
import com.obnefen.eas.api.profile.Profiler;

/**
 * Every method of the interface is implemented by delegation in the same three steps: a static
 * operation field, a lookup for it in the static block, and a try/finally around the forwarded
 * call. A new method needs all three.
 */
public class ProfileHttpServletRequest implements javax.servlet.http.HttpServletRequest
{
	/**
	 * The container's request that every call is forwarded to. It is set once in the constructor
	 * and is never itself a ProfileHttpServletRequest, because the constructor is private and wrap
	 * returns existing wrappers instead of wrapping them again.
	 */
	private final javax.servlet.http.HttpServletRequest ref;
	
	/**
	 * Private so that wrap is the only way to make an instance, which keeps the enabled check and
	 * the no-double-wrap rule in one place. wrap returns early on null, so a null ref is never
	 * passed in here.
	 */
	private ProfileHttpServletRequest(javax.servlet.http.HttpServletRequest ref)
	{
		this.ref = ref;
	}
	
    
    /**
     * Shared by every instance. It is declared above the static block, and Java runs static
     * initializers in source order, so it is already set when the block calls
     * category.getOperation. Moving it below the block would break that order.
     */
    private static final ProfileCategory category = Profiler.getCategory("Servlet");
    /**
     * One operation per profiled interface method. All are filled in by the static block below and
     * only read afterwards, so every wrapper instance reports into the same shared operations.
     */
    private static final ProfileOperation equalsOp;
    private static final ProfileOperation getPathTranslatedOp;
    private static final ProfileOperation getLocaleOp;
    private static final ProfileOperation getCharacterEncodingOp;
    private static final ProfileOperation getLocalesOp;
    private static final ProfileOperation getServerNameOp;
    private static final ProfileOperation setCharacterEncodingOp;
    private static final ProfileOperation removeAttributeOp;
    private static final ProfileOperation getRealPathOp;
    private static final ProfileOperation getInputStreamOp;
    private static final ProfileOperation getParameterOp;
    private static final ProfileOperation getRemoteUserOp;
    private static final ProfileOperation isSecureOp;
    private static final ProfileOperation getLocalNameOp;
    private static final ProfileOperation getRemotePortOp;
    private static final ProfileOperation getQueryStringOp;
    private static final ProfileOperation getParameterNamesOp;
    private static final ProfileOperation getParameterMapOp;
    private static final ProfileOperation toStringOp;
    private static final ProfileOperation isRequestedSessionIdValidOp;
    private static final ProfileOperation getHeadersOp;
    private static final ProfileOperation getLocalAddrOp;
    private static final ProfileOperation isRequestedSessionIdFromURLOp;
    private static final ProfileOperation hashCodeOp;
    private static final ProfileOperation isRequestedSessionIdFromUrlOp;
    private static final ProfileOperation getParameterValuesOp;
    private static final ProfileOperation getDateHeaderOp;
    private static final ProfileOperation getServletPathOp;
    private static final ProfileOperation getServerPortOp;
    private static final ProfileOperation getProtocolOp;
    private static final ProfileOperation getHeaderNamesOp;
    private static final ProfileOperation getIntHeaderOp;
    private static final ProfileOperation getCookiesOp;
    private static final ProfileOperation getUserPrincipalOp;
    private static final ProfileOperation getRequestedSessionIdOp;
    private static final ProfileOperation getLocalPortOp;
    private static final ProfileOperation getRequestDispatcherOp;
    private static final ProfileOperation isUserInRoleOp;
    private static final ProfileOperation isRequestedSessionIdFromCookieOp;
    private static final ProfileOperation getReaderOp;
    private static final ProfileOperation getRequestURIOp;
    private static final ProfileOperation getRequestURLOp;
    private static final ProfileOperation getMethodOp;
    private static final ProfileOperation setAttributeOp;
    private static final ProfileOperation getHeaderOp;
    private static final ProfileOperation getSchemeOp;
    private static final ProfileOperation getRemoteHostOp;
    private static final ProfileOperation getRemoteAddrOp;
    private static final ProfileOperation getContextPathOp;
    private static final ProfileOperation getAttributeOp;
    private static final ProfileOperation getSessionOp;
    private static final ProfileOperation getSessionWithCreateOp;
    private static final ProfileOperation getPathInfoOp;
    private static final ProfileOperation getContentTypeOp;
    private static final ProfileOperation getContentLengthOp;
    private static final ProfileOperation getAttributeNamesOp;
    private static final ProfileOperation getAuthTypeOp;
    // Lazily loaded classes used to describe the profiled method signatures
    static Class servletRequestClass, objectClass, stringClass, spareClass;
    /**
     * Each lookup passes the interface class, the method name and the parameter types, the same
     * parts that make up a Java method signature, so overloads stay apart. The ternaries load each
     * Class object on first use and reuse the cached field afterwards. If a class cannot be found,
     * loadClass throws NoClassDefFoundError here, the class fails to initialize, and any later
     * attempt to use it fails as well.
     */
    static
    {
        // equals takes an Object, so its signature lists objectClass. This line also loads and
        // caches objectClass, which setAttribute reuses further down.
        equalsOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "equals", new Class[] {(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")))});
        getPathTranslatedOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getPathTranslated", new Class[0]);
        getLocaleOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getLocale", new Class[0]);
        getCharacterEncodingOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getCharacterEncoding", new Class[0]);
        getLocalesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getLocales", new Class[0]);
        getServerNameOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getServerName", new Class[0]);
        // First use of stringClass. Every later one-argument String method in this block reuses
        // the cached value.
        setCharacterEncodingOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "setCharacterEncoding", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        removeAttributeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "removeAttribute", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getRealPathOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRealPath", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getInputStreamOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getInputStream", new Class[0]);
        getParameterOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getParameter", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getRemoteUserOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRemoteUser", new Class[0]);
        isSecureOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isSecure", new Class[0]);
        getLocalNameOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getLocalName", new Class[0]);
        getRemotePortOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRemotePort", new Class[0]);
        getQueryStringOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getQueryString", new Class[0]);
        getParameterNamesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getParameterNames", new Class[0]);
        getParameterMapOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getParameterMap", new Class[0]);
        toStringOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "toString", new Class[0]);
        isRequestedSessionIdValidOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isRequestedSessionIdValid", new Class[0]);
        getHeadersOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getHeaders", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getLocalAddrOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getLocalAddr", new Class[0]);
        isRequestedSessionIdFromURLOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isRequestedSessionIdFromURL", new Class[0]);
        hashCodeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "hashCode", new Class[0]);
        isRequestedSessionIdFromUrlOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isRequestedSessionIdFromUrl", new Class[0]);
        getParameterValuesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getParameterValues", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getDateHeaderOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getDateHeader", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getServletPathOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getServletPath", new Class[0]);
        getServerPortOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getServerPort", new Class[0]);
        getProtocolOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getProtocol", new Class[0]);
        getHeaderNamesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getHeaderNames", new Class[0]);
        getIntHeaderOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getIntHeader", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getCookiesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getCookies", new Class[0]);
        getUserPrincipalOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getUserPrincipal", new Class[0]);
        getRequestedSessionIdOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRequestedSessionId", new Class[0]);
        getLocalPortOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getLocalPort", new Class[0]);
        getRequestDispatcherOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRequestDispatcher", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        isUserInRoleOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isUserInRole", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        isRequestedSessionIdFromCookieOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "isRequestedSessionIdFromCookie", new Class[0]);
        getReaderOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getReader", new Class[0]);
        getRequestURIOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRequestURI", new Class[0]);
        getRequestURLOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRequestURL", new Class[0]);
        getMethodOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getMethod", new Class[0]);
        // The two parameter types are listed in the interface's declared order, String then
        // Object. Swapping them would describe a different method.
        setAttributeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "setAttribute", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")))});
        getHeaderOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getHeader", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getSchemeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getScheme", new Class[0]);
        getRemoteHostOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRemoteHost", new Class[0]);
        getRemoteAddrOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getRemoteAddr", new Class[0]);
        getContextPathOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getContextPath", new Class[0]);
        getAttributeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getAttribute", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
        getSessionOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getSession", new Class[0]);
        // The boolean overload of getSession gets its own operation, separate from getSessionOp,
        // so the two calls are reported apart. boolean.class is a primitive class literal and
        // needs no loadClass call.
        getSessionWithCreateOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getSession", new Class[] {boolean.class});
        getPathInfoOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getPathInfo", new Class[0]);
        getContentTypeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getContentType", new Class[0]);
        getContentLengthOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getContentLength", new Class[0]);
        getAttributeNamesOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getAttributeNames", new Class[0]);
        getAuthTypeOp = category.getOperation(servletRequestClass != null ? servletRequestClass : (servletRequestClass = loadClass("javax.servlet.http.HttpServletRequest")), "getAuthType", new Class[0]);
    } 


	/**
	 * enter is the first statement inside the try, so the finally calls exit even if enter or the
	 * comparison throws. Every delegating method below has the same shape.
	 */
	public boolean equals(java.lang.Object other)
	{
		try { equalsOp.enter();
			// When both sides are wrappers, their inner requests are compared. For example,
			// wrappers A and B over the same request r give r.equals(r).
			if(other instanceof ProfileHttpServletRequest) {
				return (this.ref).equals(((ProfileHttpServletRequest)other).ref);
			}
			else {
				// Any other argument goes to the inner request's own equals. So a wrapper compared
				// with the very request it holds also comes down to r.equals(r).
				return (this.ref).equals(other);
			}
		 } finally { equalsOp.exit(); }
	}
	
	/**
	 * Gives back the container's request when given a wrapper, whether or not profiling is
	 * currently on. A null argument is returned unchanged.
	 */
	public static javax.servlet.http.HttpServletRequest unwrap(javax.servlet.http.HttpServletRequest request) {
		if(request == null) {
			return request;
		}
		// Stripping one layer is enough. wrap never wraps a wrapper and the constructor is
		// private, so ref is never another ProfileHttpServletRequest.
		if(request instanceof ProfileHttpServletRequest) {
			return ((ProfileHttpServletRequest)request).ref;
		}
		return request;
	}
	/**
	 * Unlike unwrap, this checks Profiler.isEnabled at call time. A request passed in while
	 * profiling is off stays unwrapped unless wrap is called on it again later.
	 */
	public static javax.servlet.http.HttpServletRequest wrap(javax.servlet.http.HttpServletRequest request) {
		if(request == null || !Profiler.isEnabled()) {
			return request;
		}
		// An existing wrapper is returned as is rather than nested, so each call enters its
		// operation once and unwrap needs to strip only one layer.
		if(request instanceof ProfileHttpServletRequest) {
			return request;
		}
		try { 
			return new ProfileHttpServletRequest(request);
		}
		catch(Exception e) {
			// An exception from creating the wrapper surfaces as the unchecked
			// ExceptionInInitializerError, so wrap declares no checked exceptions.
			throw new ExceptionInInitializerError(e);
		}
	}
	/**
	 * This is the pattern for the plain delegating methods: enter, forward to ref, return its
	 * value unchanged, and exit in the finally. enter and exit stay paired whether the call
	 * returns or throws.
	 */
	public java.lang.String getPathTranslated()
	{
		try { getPathTranslatedOp.enter();
		 return ref.getPathTranslated(); } finally { getPathTranslatedOp.exit(); }
	}
	public java.util.Locale getLocale()
	{
		try { getLocaleOp.enter();
		 return ref.getLocale(); } finally { getLocaleOp.exit(); }
	}
	public java.lang.String getCharacterEncoding()
	{
		try { getCharacterEncodingOp.enter();
		 return ref.getCharacterEncoding(); } finally { getCharacterEncodingOp.exit(); }
	}
	public java.util.Enumeration getLocales()
	{
		try { getLocalesOp.enter();
		 return ref.getLocales(); } finally { getLocalesOp.exit(); }
	}
	public java.lang.String getServerName()
	{
		try { getServerNameOp.enter();
		 return ref.getServerName(); } finally { getServerNameOp.exit(); }
	}
	public void setCharacterEncoding(java.lang.String encoding)
		throws java.io.UnsupportedEncodingException
	{
		// An UnsupportedEncodingException from the container passes through unchanged, and the
		// finally still calls exit before it reaches the caller.
		try { setCharacterEncodingOp.enter();
		 ref.setCharacterEncoding(encoding); } finally { setCharacterEncodingOp.exit(); }
	}
	public void removeAttribute(java.lang.String name)
	{
		try { removeAttributeOp.enter();
		 ref.removeAttribute(name); } finally { removeAttributeOp.exit(); }
	}
	/**
	 * getRealPath is deprecated in the servlet API but is still declared on the interface, so it
	 * is forwarded like the rest.
	 */
	public java.lang.String getRealPath(java.lang.String path)
	{
		try { getRealPathOp.enter();
		 return ref.getRealPath(path); } finally { getRealPathOp.exit(); }
	}
	public javax.servlet.ServletInputStream getInputStream()
		throws java.io.IOException
	{
		// The returned stream is the container's own and is not wrapped. Only the getInputStream
		// call itself falls between enter and exit; later reads from the stream do not.
		try { getInputStreamOp.enter();
		 return ref.getInputStream(); } finally { getInputStreamOp.exit(); }
	}
	public java.lang.String getParameter(java.lang.String name)
	{
		try { getParameterOp.enter();
		 return ref.getParameter(name); } finally { getParameterOp.exit(); }
	}
	public java.lang.String getRemoteUser()
	{
		try { getRemoteUserOp.enter();
		 return ref.getRemoteUser(); } finally { getRemoteUserOp.exit(); }
	}
	public boolean isSecure()
	{
		try { isSecureOp.enter();
		 return ref.isSecure(); } finally { isSecureOp.exit(); }
	}
	public java.lang.String getLocalName()
	{
		try { getLocalNameOp.enter();
		 return ref.getLocalName(); } finally { getLocalNameOp.exit(); }
	}
	public int getRemotePort()
	{
		try { getRemotePortOp.enter();
		 return ref.getRemotePort(); } finally { getRemotePortOp.exit(); }
	}
	public java.lang.String getQueryString()
	{
		try { getQueryStringOp.enter();
		 return ref.getQueryString(); } finally { getQueryStringOp.exit(); }
	}
	public java.util.Enumeration getParameterNames()
	{
		try { getParameterNamesOp.enter();
		 return ref.getParameterNames(); } finally { getParameterNamesOp.exit(); }
	}
	public java.util.Map getParameterMap()
	{
		try { getParameterMapOp.enter();
		 return ref.getParameterMap(); } finally { getParameterMapOp.exit(); }
	}
	/**
	 * Forwards to the inner request, so the wrapper prints exactly as the container's request
	 * does, and building that text is itself reported as an operation.
	 */
	public java.lang.String toString()
	{
		try { toStringOp.enter();
		 return ref.toString(); } finally { toStringOp.exit(); }
	}
	public boolean isRequestedSessionIdValid()
	{
		try { isRequestedSessionIdValidOp.enter();
		 return ref.isRequestedSessionIdValid(); } finally { isRequestedSessionIdValidOp.exit(); }
	}
	public java.util.Enumeration getHeaders(java.lang.String name)
	{
		try { getHeadersOp.enter();
		 return ref.getHeaders(name); } finally { getHeadersOp.exit(); }
	}
	public java.lang.String getLocalAddr()
	{
		try { getLocalAddrOp.enter();
		 return ref.getLocalAddr(); } finally { getLocalAddrOp.exit(); }
	}
	public boolean isRequestedSessionIdFromURL()
	{
		try { isRequestedSessionIdFromURLOp.enter();
		 return ref.isRequestedSessionIdFromURL(); } finally { isRequestedSessionIdFromURLOp.exit(); }
	}
	/**
	 * Returns the inner request's hash code, which agrees with equals since that also compares by
	 * inner request. Two wrappers over the same request therefore hash alike.
	 */
	public int hashCode()
	{
		try { hashCodeOp.enter();
		 return ref.hashCode(); } finally { hashCodeOp.exit(); }
	}
	/**
	 * This differently cased twin of isRequestedSessionIdFromURL is also declared by the
	 * interface. It has its own operation, so the two spellings are reported apart.
	 */
	public boolean isRequestedSessionIdFromUrl()
	{
		try { isRequestedSessionIdFromUrlOp.enter();
		 return ref.isRequestedSessionIdFromUrl(); } finally { isRequestedSessionIdFromUrlOp.exit(); }
	}
	public java.lang.String[] getParameterValues(java.lang.String name)
	{
		try { getParameterValuesOp.enter();
		 return ref.getParameterValues(name); } finally { getParameterValuesOp.exit(); }
	}
	/**
	 * Under the servlet API this gives -1 when the header is absent and throws
	 * IllegalArgumentException when the value is not a date. Both outcomes pass through unchanged,
	 * and exit still runs in the finally.
	 */
	public long getDateHeader(java.lang.String name)
	{
		try { getDateHeaderOp.enter();
		 return ref.getDateHeader(name); } finally { getDateHeaderOp.exit(); }
	}
	public java.lang.String getServletPath()
	{
		try { getServletPathOp.enter();
		 return ref.getServletPath(); } finally { getServletPathOp.exit(); }
	}
	public int getServerPort()
	{
		try { getServerPortOp.enter();
		 return ref.getServerPort(); } finally { getServerPortOp.exit(); }
	}
	public java.lang.String getProtocol()
	{
		try { getProtocolOp.enter();
		 return ref.getProtocol(); } finally { getProtocolOp.exit(); }
	}
	public java.util.Enumeration getHeaderNames()
	{
		try { getHeaderNamesOp.enter();
		 return ref.getHeaderNames(); } finally { getHeaderNamesOp.exit(); }
	}
	/**
	 * Under the servlet API this gives -1 for a missing header and throws NumberFormatException
	 * for a value that is not an integer. The exception reaches the caller only after the finally
	 * has called exit.
	 */
	public int getIntHeader(java.lang.String name)
	{
		try { getIntHeaderOp.enter();
		 return ref.getIntHeader(name); } finally { getIntHeaderOp.exit(); }
	}
	/**
	 * The servlet API returns null rather than an empty array when the request has no cookies.
	 * That null is passed back untouched.
	 */
	public javax.servlet.http.Cookie[] getCookies()
	{
		try { getCookiesOp.enter();
		 return ref.getCookies(); } finally { getCookiesOp.exit(); }
	}
	public java.security.Principal getUserPrincipal()
	{
		try { getUserPrincipalOp.enter();
		 return ref.getUserPrincipal(); } finally { getUserPrincipalOp.exit(); }
	}
	public java.lang.String getRequestedSessionId()
	{
		try { getRequestedSessionIdOp.enter();
		 return ref.getRequestedSessionId(); } finally { getRequestedSessionIdOp.exit(); }
	}
	public int getLocalPort()
	{
		try { getLocalPortOp.enter();
		 return ref.getLocalPort(); } finally { getLocalPortOp.exit(); }
	}
	public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String path)
	{
		try { getRequestDispatcherOp.enter();
		 // The dispatcher goes through ProfileRequestDispatcher.wrap before the finally runs, so
		 // that wrap call falls inside this operation's enter and exit.
		 return ProfileRequestDispatcher.wrap(ref.getRequestDispatcher(path)); } finally { getRequestDispatcherOp.exit(); }
	}
	public boolean isUserInRole(java.lang.String role)
	{
		try { isUserInRoleOp.enter();
		 return ref.isUserInRole(role); } finally { isUserInRoleOp.exit(); }
	}
	public boolean isRequestedSessionIdFromCookie()
	{
		try { isRequestedSessionIdFromCookieOp.enter();
		 return ref.isRequestedSessionIdFromCookie(); } finally { isRequestedSessionIdFromCookieOp.exit(); }
	}
	public java.io.BufferedReader getReader()
		throws java.io.IOException
	{
		// As with getInputStream, the reader returned is the container's. Reading from it happens
		// outside this operation.
		try { getReaderOp.enter();
		 return ref.getReader(); } finally { getReaderOp.exit(); }
	}
	public java.lang.String getRequestURI()
	{
		try { getRequestURIOp.enter();
		 return ref.getRequestURI(); } finally { getRequestURIOp.exit(); }
	}
	public java.lang.StringBuffer getRequestURL()
	{
		try { getRequestURLOp.enter();
		 return ref.getRequestURL(); } finally { getRequestURLOp.exit(); }
	}
	public java.lang.String getMethod()
	{
		try { getMethodOp.enter();
		 return ref.getMethod(); } finally { getMethodOp.exit(); }
	}
	public void setAttribute(java.lang.String name, java.lang.Object value)
	{
		try { setAttributeOp.enter();
		 // The name and value are passed through untouched. A wrapper stored as a value is not
		 // unwrapped here.
		 ref.setAttribute(name, value); } finally { setAttributeOp.exit(); }
	}
	public java.lang.String getHeader(java.lang.String name)
	{
		try { getHeaderOp.enter();
		 return ref.getHeader(name); } finally { getHeaderOp.exit(); }
	}
	public java.lang.String getScheme()
	{
		try { getSchemeOp.enter();
		 return ref.getScheme(); } finally { getSchemeOp.exit(); }
	}
	public java.lang.String getRemoteHost()
	{
		try { getRemoteHostOp.enter();
		 return ref.getRemoteHost(); } finally { getRemoteHostOp.exit(); }
	}
	public java.lang.String getRemoteAddr()
	{
		try { getRemoteAddrOp.enter();
		 return ref.getRemoteAddr(); } finally { getRemoteAddrOp.exit(); }
	}
	public java.lang.String getContextPath()
	{
		try { getContextPathOp.enter();
		 return ref.getContextPath(); } finally { getContextPathOp.exit(); }
	}
	public java.lang.Object getAttribute(java.lang.String name)
	{
		try { getAttributeOp.enter();
		 return ref.getAttribute(name); } finally { getAttributeOp.exit(); }
	}
	public javax.servlet.http.HttpSession getSession()
	{
		try { getSessionOp.enter();
		 // The session goes through ProfileHttpSession.wrap. Under the servlet API, this
		 // no-argument form creates a session when none exists, and that creation falls inside
		 // this operation's enter and exit.
		 return ProfileHttpSession.wrap(ref.getSession()); } finally { getSessionOp.exit(); }
	}
	public javax.servlet.http.HttpSession getSession(boolean create)
	{
		// The flag is forwarded unchanged, and the result is wrapped the same way as in
		// getSession(), but it is reported under getSessionWithCreateOp.
		try { getSessionWithCreateOp.enter();
		 return ProfileHttpSession.wrap(ref.getSession(create)); } finally { getSessionWithCreateOp.exit(); }
	}
	public java.lang.String getPathInfo()
	{
		try { getPathInfoOp.enter();
		 return ref.getPathInfo(); } finally { getPathInfoOp.exit(); }
	}
	public java.lang.String getContentType()
	{
		try { getContentTypeOp.enter();
		 return ref.getContentType(); } finally { getContentTypeOp.exit(); }
	}
	public int getContentLength()
	{
		try { getContentLengthOp.enter();
		 // The container's int is returned as is, including the servlet API's -1 when the length
		 // is unknown.
		 return ref.getContentLength(); } finally { getContentLengthOp.exit(); }
	}
	public java.util.Enumeration getAttributeNames()
	{
		try { getAttributeNamesOp.enter();
		 return ref.getAttributeNames(); } finally { getAttributeNamesOp.exit(); }
	}
	public java.lang.String getAuthType()
	{
		try { getAuthTypeOp.enter();
		 return ref.getAuthType(); } finally { getAuthTypeOp.exit(); }
	}
    /**
     * Turns a missing class into NoClassDefFoundError carrying the same message. Because
     * NoClassDefFoundError is an Error, it escapes the static block directly; Java wraps only
     * non-Error exceptions in ExceptionInInitializerError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
