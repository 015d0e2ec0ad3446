/*
 * Exposes an HTTP servlet request as a portlet request for one portlet window. Most request data,
 * attributes and security queries pass straight through to the servlet request, while the caller
 * supplies the mode, preferences, window id and the portal and portlet contexts at construction.
 * Portlet sessions are built on the HTTP session. One PortletSessionImpl per web application is
 * stored as an HTTP session attribute, and each request wraps it in an inner class that maps
 * portlet-scoped names to prefixed application-scope names for this window.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.util.ejb.ArrayListEnumeration;
import com.obnefen.eas.web.metamodel.impl.ContainerPortletComponent;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortalContext;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PortletRequestImpl
	implements PortletRequest
{
	/**
	 * Prefix of the HTTP session attribute that holds the shared PortletSessionImpl; the context
	 * root without its first character is appended.
	 */
	protected static final String OBNEFEN_PORTLET_SESSION_NAME_PREFIX = "javax.portlet.obnefen.portlet.session.";

	/*
	 * Injected dependencies.
	 */
	protected final HttpServletRequest httpReq;
	protected final PortalContext portalContext;
	protected final PortletContext portletContext;
	protected PortletMode portletMode;
	protected WindowState windowState;
	protected PortletPreferences preferences;
	protected String windowId;
	
	/**
	 * Built on the first successful getPortletSession call and returned unchanged by later calls
	 * on this request object.
	 */
	protected PortletSession sessionWrapper;
	
	protected final ContainerPortletComponent component;

	/**
	 * The window id passed here also selects the portlet-scope prefix used by the session wrapper.
	 */
	PortletRequestImpl(ContainerPortletComponent component, HttpServletRequest req, PortalContext portalContext, PortletContext portletContext, PortletMode portletMode, PortletPreferences preferences, String windowId)
	{
		this.component = component;
		this.httpReq = req;
		this.portalContext = portalContext;
		this.portletContext = portletContext;
		this.portletMode = portletMode;
		this.preferences = preferences;
		this.windowId = windowId;

		// Not a constructor argument; subclasses can change it through the protected field.
		windowState = WindowState.NORMAL;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public Object getAttribute(String name) {
		return httpReq.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return httpReq.getAttributeNames();
	}

	public String getAuthType() {
		return httpReq.getAuthType();
	}

	public String getContextPath() {
		// Taken from the owning web application's configured context root rather than from the
		// servlet request, so the component's owner must be a WebApplication.
		return ((WebApplication) component.getOwner()).getContextRoot();
	}

	public Locale getLocale() {
		return httpReq.getLocale();
	}

	public Enumeration getLocales() {
		return httpReq.getLocales();
	}

	public String getParameter(String name) {
		return httpReq.getParameter(name);
	}

	public Map getParameterMap() {
		return httpReq.getParameterMap();
	}

	public Enumeration getParameterNames() {
		return httpReq.getParameterNames();
	}

	public String[] getParameterValues(String name) {
		return httpReq.getParameterValues(name);
	}

	public PortalContext getPortalContext() {
		return portalContext;
	}

	public PortletMode getPortletMode() {
		return portletMode;
	}

	public PortletSession getPortletSession() {
		return getPortletSession(true);
	}

	/**
	 * A wrapper for the portlet session, which maps portlet-scoped attributes onto the
	 * application scope of the underlying session by prefixing their names.
	 * 
	 * The prefix is "javax.portlet.p." followed by the window id and a "?" separator.
	 */
	class PortletSessionWrapper
	implements PortletSession
	{
		protected PortletSession delegate;

		PortletSessionWrapper(PortletSession delegate)
		{
			this.delegate = delegate;
		}

		public Object getAttribute(String name)
		{
			return getAttribute(name, PORTLET_SCOPE);
		}

		public Object getAttribute(String name, int scope)
		{
			// Only PORTLET_SCOPE gets a prefix; any other scope value reads the name unchanged
			// from the delegate's application scope.
			if (scope == PORTLET_SCOPE) {
				name = portletScopePrefix() + name;
			}
			return delegate.getAttribute(name, APPLICATION_SCOPE);
		}

		public Enumeration getAttributeNames()
		{
			return getAttributeNames(PORTLET_SCOPE);
		}

		public Enumeration getAttributeNames(int scope)
		{
			/*
			 * The portlet scope is simulated on top of the application scope of the delegate.
			 */
			ArrayList result = new ArrayList();

			boolean portletScope = scope == PORTLET_SCOPE;
			// For application scope the shorter common prefix is used, so names belonging to any
			// window's portlet scope are hidden, not just this window's.
			String prefix = portletScope ? portletScopePrefix() : "javax.portlet.p.";

			Enumeration attributeNames = delegate.getAttributeNames(APPLICATION_SCOPE);
			while(attributeNames.hasMoreElements())
			{
				String key = (String) attributeNames.nextElement();
				// Portlet scope keeps the names that start with the prefix, and application scope
				// keeps those that don't. Portlet-scope names are returned without their prefix.
				if(portletScope == key.startsWith(prefix))
				{
					// With window id w1, the key javax.portlet.p.w1?count is returned as count.
					result.add(portletScope ? key.substring(prefix.length()) : key);
				}
			}

			return new ArrayListEnumeration(result);
		}

		public long getCreationTime()
		{
			return delegate.getCreationTime();
		}

		public String getId()
		{
			return delegate.getId();
		}

		public long getLastAccessedTime()
		{
			return delegate.getLastAccessedTime();
		}

		public int getMaxInactiveInterval()
		{
			return delegate.getMaxInactiveInterval();
		}

		public PortletContext getPortletContext()
		{
			return delegate.getPortletContext();
		}

		public void invalidate()
		{
			// The delegate is shared by every window of the application, so invalidating it
			// affects all of them.
			delegate.invalidate();
		}

		public boolean isNew()
		{
			return delegate.isNew();
		}

		public void removeAttribute(String name)
		{
			removeAttribute(name, PORTLET_SCOPE);
		}

		public void removeAttribute(String name, int scope)
		{
			if(scope == PortletSession.PORTLET_SCOPE)
			{
				name = portletScopePrefix() + name;
			}
			delegate.removeAttribute(name, APPLICATION_SCOPE);
		}

		public void setAttribute(String name, Object value)
		{
			setAttribute(name, value, PORTLET_SCOPE);
		}

		public void setAttribute(String name, Object value, int scope)
		{
			if(scope == PortletSession.PORTLET_SCOPE)
			{
				name = portletScopePrefix() + name;
			}
			// Every write lands in the delegate's application scope; the scope argument only
			// decides whether the name is prefixed.
			delegate.setAttribute(name, value, APPLICATION_SCOPE);
		}

		public void setMaxInactiveInterval(int interval)
		{
			delegate.setMaxInactiveInterval(interval);
		}

		private String portletScopePrefix()
		{
			// Window id w1 gives javax.portlet.p.w1?, so the name count is stored as
			// javax.portlet.p.w1?count; a null window id puts the text null into the prefix.
			return "javax.portlet.p." + windowId + '?';
		}

		public Map getAttributeMap()
		{
			return null;
		}

		public Map getAttributeMap(int scope)
		{
			return null;
		}
	}

	public PortletSession getPortletSession(boolean create) {
		
		// Once the wrapper is cached it is returned for either value of create, and the HTTP
		// session is not consulted again.
		if (sessionWrapper != null) {
			return sessionWrapper;
		}
		
		// With create false and no HTTP session, the method returns null.
		HttpSession httpSession = httpReq.getSession(create);
		if (httpSession != null) {
			
			// obtain the attribute name to access the underlying attribute map
			WebApplication webApp = (WebApplication) component.getOwner();
			// substring(1) drops the first character of the context root, so /shop gives the key
			// suffix shop; an empty context root would throw StringIndexOutOfBoundsException.
			String sessionKey = OBNEFEN_PORTLET_SESSION_NAME_PREFIX + webApp.getContextRoot().substring(1);
			
			PortletSession portletSession = (PortletSessionImpl)httpSession.getAttribute(sessionKey);
			// A missing portlet session is created only when create is true; otherwise null is
			// returned and nothing is cached.
			if (portletSession == null && create) {
				portletSession = new PortletSessionImpl(portletContext);
				httpSession.setAttribute(sessionKey, portletSession);
			}
			
			if (portletSession != null) {
				sessionWrapper = new PortletSessionWrapper(portletSession);
			}
		}
		
		return sessionWrapper;
	}

	public PortletPreferences getPreferences() {
		return preferences;
	}

	public Enumeration getProperties(String name) {
		return null;
	}

	public String getProperty(String name) {
		return null;
	}

	public Enumeration getPropertyNames() {
		return null;
	}

	public String getRemoteUser() {
		return httpReq.getRemoteUser();
	}

	public String getRequestedSessionId() {
		return httpReq.getRequestedSessionId();
	}

	public String getResponseContentType() {
		return null;
	}

	public Enumeration getResponseContentTypes() {
		return null;
	}

	public String getScheme() {
		return httpReq.getScheme();
	}

	public String getServerName() {
		return httpReq.getServerName();
	}

	public int getServerPort() {
		return httpReq.getServerPort();
	}

	public Principal getUserPrincipal() {
		return httpReq.getUserPrincipal();
	}

	public String getWindowId() {
		return windowId;
	}

	public WindowState getWindowState() {
		return windowState;
	}

	public boolean isPortletModeAllowed(PortletMode mode) {
		return true;
	}

	public boolean isRequestedSessionIdValid() {
		return httpReq.isRequestedSessionIdValid();
	}

	public boolean isSecure() {
		return httpReq.isSecure();
	}

	public boolean isUserInRole(String role) {
		return httpReq.isUserInRole(role);
	}

	public boolean isWindowStateAllowed(WindowState state) {
		return true;
	}

	public void removeAttribute(String name) {
		httpReq.removeAttribute(name);
	}

	public void setAttribute(String name, Object o) {
		httpReq.setAttribute(name, o);
	}

	public String getWindowID() {
		return null;
	}

	public Map getPrivateParameterMap() {
		return null;
	}

	public Map getPublicParameterMap() {
		return null;
	}
}
