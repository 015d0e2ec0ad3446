/*
 * Runs one deployed web application and acts as the ServletContext its servlets see. init builds
 * the path mapper from the descriptor's servlet mappings and adds default JSP, file and, in
 * development mode, invoke and show-file servlets. It then groups the security constraints by url
 * pattern, picks the authenticator and session manager, and starts the portlet container. The
 * listener arrays stay empty until startListeners fills them, so notifications sent before that
 * reach no one. The filter configs and filter chain cache are filled by startFilters and cleared
 * by stopFilters, and attributes and init parameters are shared with request threads.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.comm.Authenticator;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.metamodel.Filter;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Parameter;
import com.obnefen.eas.api.metamodel.RequestDispatcherFactory;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapper;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.impl.AbstractWebComponent;
import com.obnefen.eas.api.metamodel.impl.DefaultServletMapper;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.portlet.api.PortletContainer;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.web.metamodel.impl.UnmappedJSPComponent;
import com.obnefen.eas.web.portlet.PortletContainerImpl;
import com.obnefen.eas.web.security.AbstractAuthenticator;
import com.obnefen.eas.web.security.BasicAuthenticator;
import com.obnefen.eas.web.security.DigestAuthenticator;
import com.obnefen.eas.web.security.FormAuthenticator;
import com.obnefen.eas.web.security.GSSAuthenticator;
import com.obnefen.eas.web.security.SSLAuthenticator;
import com.obnefen.eas.web.servlet.FileServlet;
import com.obnefen.eas.web.servlet.InvokeServlet;
import com.obnefen.eas.web.servlet.ShowFileServlet;
import com.obnefen.util.DevelopmentModeUtil;
import com.obnefen.util.HexUtil;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.FileHandle;
import com.obnefen.util.dir.Handle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.portlet.PortalContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Category;

/**
 * A deployed web application as the web container runs it: the deployment model of the WAR and
 * the ServletContext its servlets see. It maps request paths to its components, keeps the
 * listeners, filters, sessions and attributes, picks the authenticator of its auth-method and
 * answers portlet calls through its PortletContainerImpl.
 */
public class EasWebApplication extends DefaultWebApplication
	implements WebConApplication, PortletContainer
{
	private static final Category log = Category.getInstance(EasWebApplication.class);

	/**
	 * Cookie name that getSession sets on each new session, with the session id as the value.
	 */
	static final String SESSION_COOKIE_NAME = "JSESSIONID";

	/**
	 * One generator shared by every application in the JVM; getSession draws 16 bytes from it for
	 * each new session id.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Set by setContainer; createAuthenticator and init test it for null before they use it.
	 */
	protected ReflectiveWebContainer container;
	/**
	 * Built in init: a ClusterSessionManager when the application is distributable and the
	 * container has a server bus, otherwise a DefaultSessionManager.
	 */
	protected SessionManager sessionManager;
	protected Context namingContext;
	protected RequestDispatcherFactory requestDispatcherFactory;
	/**
	 * Null when the descriptor gives no auth-method or an unknown one; see createAuthenticator.
	 */
	protected Authenticator authenticator;
	protected PortletContainerImpl portletContainer;

	/**
	 * Maps local request paths to the WebComponent that serves them.
	 */
	protected ServletMapper servletMapper;
	/**
	 * Every pattern passed to addServletMapping; init reads it to learn whether the descriptor
	 * already maps "*.jsp" or "/" before it adds its own defaults.
	 */
	protected Set mappedPatterns = new HashSet();

	/**
	 * Maps url patterns of the security constraints to lists of {constraint, http-methods}.
	 */
	protected ServletMapper constraintMapper;

	/**
	 * Wrapped so single reads and writes from request threads are synchronized; getAttributeNames
	 * also holds its lock while copying the keys.
	 */
	protected Map attributes = Collections.synchronizedMap(new HashMap());
	/**
	 * Filled from the context params in init; setInitParameter may add names or replace values
	 * later.
	 */
	protected Map initParameters = new HashMap();
	/**
	 * Filter name to FilterConfigImpl, filled by startFilters and emptied by stopFilters.
	 */
	protected Map filterConfigs = new HashMap();
	/**
	 * Keyed by path, a space and the dispatcher (see getCachedFilterChain); cleared whenever
	 * filters start or stop, so no cached chain refers to filters from an earlier start.
	 */
	protected Map filterChainCache = Collections.synchronizedMap(new HashMap());

	/**
	 * Each listener array starts empty and is replaced as a whole by startListeners.
	 */
	protected ServletContextListener[] contextListeners = new ServletContextListener[0];
	protected ServletContextAttributeListener[] contextAttributeListeners = new ServletContextAttributeListener[0];
	protected HttpSessionListener[] sessionListeners = new HttpSessionListener[0];
	protected HttpSessionAttributeListener[] sessionAttributeListeners = new HttpSessionAttributeListener[0];
	protected ServletRequestListener[] requestListeners = new ServletRequestListener[0];
	protected ServletRequestAttributeListener[] requestAttributeListeners = new ServletRequestAttributeListener[0];

	/**
	 * The container sets "systemContainerName" as attribute before it calls init().
	 */
	public void init() throws Exception
	{
		// Read first because initComponents and the cluster session manager both take this name;
		// it is null if no such attribute was set.
		String systemContainerName = (String) getAttribute("systemContainerName");

		initComponents(systemContainerName);

		// Copied so getInitParameter can serve them; when two params share a name, the later one
		// overwrites the earlier.
		Parameter[] params = getContextParams();
		for (int i = 0; i < params.length; i++) {
			initParameters.put(params[i].getName(), params[i].getValue());
		}

		// Every descriptor mapping goes through addServletMapping, so mappedPatterns records it
		// for the default checks below.
		servletMapper = new DefaultServletMapper();
		ServletMapping[] mappings = getServletMappings();
		for (int i = 0; i < mappings.length; i++) {
			addServletMapping(mappings[i].getURLPattern(), getComponent(mappings[i].getName()));
		}
		// The built-in JSP component is added only when the descriptor maps no "*.jsp", so an
		// explicit JSP mapping always wins.
		if (!mappedPatterns.contains("*.jsp")) {
			UnmappedJSPComponent jsp = new UnmappedJSPComponent();
			jsp.setName("obnefen_unmapped_jsp");
			installComponent(jsp, "obnefen_unmapped_jsp");
			addServletMapping("*.jsp", jsp);
		}
		// The file servlet becomes the "/" mapping only when the descriptor has not claimed "/"
		// itself.
		if (!mappedPatterns.contains("/")) {
			installServlet("obnefen_file_servlet", FileServlet.class.getName(), "/", FileServlet.class, "File Servlet");
		}
		// Both development servlets are instantiated at once, so each can be handed this
		// application before any request reaches it.
		if (DevelopmentModeUtil.getDevelopmentMode()) {
			ServletComponent invoke = installServlet("obnefen_invoke_servlet", InvokeServlet.class.getName(), "/servlet/*", InvokeServlet.class, "Invoke Servlet");
			((InvokeServlet) invoke.getInstance(null)).setWebApplication(this);
			String showPath = System.getProperty("obnefen.showwarfile.servletpath", "/show-war-file");
			ServletComponent show = installServlet("obnefen_show_file_servlet", ShowFileServlet.class.getName(), showPath + "/*", ShowFileServlet.class, "Show File Servlet");
			((ShowFileServlet) show.getInstance(null)).setWebApplication(this);
		}

		constraintMapper = new DefaultServletMapper();
		SecurityConstraint[] constraints = getSecurityConstraints();
		Map byPattern = new HashMap();
		for (int i = 0; i < constraints.length; i++) {
			WebResourceCollection[] collections = constraints[i].getWebResourceCollections();
			for (int j = 0; j < collections.length; j++) {
				String[] patterns = collections[j].getUrlPatterns();
				// The null check lets a collection without url patterns contribute nothing.
				for (int k = 0; patterns != null && k < patterns.length; k++) {
					List entries = (List) byPattern.get(patterns[k]);
					if (entries == null) {
						entries = new ArrayList();
						byPattern.put(patterns[k], entries);
						// The list object itself is the mapped value, so entries appended after
						// registration are still seen by getSecurityConstraint.
						constraintMapper.addMapping(patterns[k], entries);
					}
					entries.add(new Object[] {constraints[i], collections[j].getHttpMethods()});
				}
			}
		}

		authenticator = createAuthenticator(getAuthMethod());

		// Cluster sessions need all three: the distributable flag, a container and its server bus.
		// If any one is missing, the local manager is used.
		if (getDistributable() && container != null && container.getServerBus() != null) {
			sessionManager = new ClusterSessionManager(this, systemContainerName, container.getServerBus());
		} else {
			sessionManager = new DefaultSessionManager(this);
		}
		sessionManager.init();

		// Created and initialised last, once mappings, constraints, authenticator and session
		// manager are all in place.
		portletContainer = new PortletContainerImpl(this);
		portletContainer.init();
	}

	/**
	 * Compares the auth-method case-insensitively with the servlet constants and also accepts
	 * "CLIENT-CERT", "GSS" and "SPNEGO"; for example, "basic" gives a BasicAuthenticator. A null
	 * auth-method returns null quietly, while an unknown name is logged as an error and returns
	 * null.
	 */
	protected Authenticator createAuthenticator(String authMethod)
	{
		AbstractAuthenticator result;
		if (authMethod == null) {
			return null;
		} else if (authMethod.equalsIgnoreCase(HttpServletRequest.BASIC_AUTH)) {
			result = new BasicAuthenticator();
		} else if (authMethod.equalsIgnoreCase(HttpServletRequest.FORM_AUTH)) {
			result = new FormAuthenticator();
		} else if (authMethod.equalsIgnoreCase(HttpServletRequest.DIGEST_AUTH)) {
			result = new DigestAuthenticator();
		} else if (authMethod.equalsIgnoreCase(HttpServletRequest.CLIENT_CERT_AUTH)
				   || authMethod.equalsIgnoreCase("CLIENT-CERT")) {
			result = new SSLAuthenticator();
		} else if (authMethod.equalsIgnoreCase("GSS") || authMethod.equalsIgnoreCase("SPNEGO")) {
			result = new GSSAuthenticator();
		} else {
			log.error("Unknown auth-method \"" + authMethod + "\" in web application " + getName());
			return null;
		}
		// The realm comes from the container's security service, so without a container the
		// authenticator gets no realm.
		if (container != null) {
			result.setSecurityRealm(container.getSecurityService());
		}
		return result;
	}

	/**
	 * Synchronized on the application, as the mapping lookup in getRequestDispatcher is, because
	 * installServlet can add mappings while requests are being served.
	 */
	protected synchronized void addServletMapping(String pattern, Object component)
	{
		servletMapper.addMapping(pattern, component);
		mappedPatterns.add(pattern);
	}

	// WebConApplication ==================================================================

	public void setContainer(WebContainer container)
	{
		// Only a ReflectiveWebContainer may be given; any other WebContainer makes this cast throw
		// ClassCastException.
		this.container = (ReflectiveWebContainer) container;
	}

	public WebContainer getContainer()
	{
		return container;
	}

	public void setNamingContext(Context namingContext)
	{
		this.namingContext = namingContext;
	}

	public Context getNamingContext()
	{
		return namingContext;
	}

	public void setRequestDispatcherFactory(RequestDispatcherFactory factory)
	{
		this.requestDispatcherFactory = factory;
	}

	/**
	 * A requested id is taken from the URL or the JSESSIONID cookie; a new session gets a new id,
	 * the session-timeout of the application and a JSESSIONID cookie.
	 */
	public HttpSession getSession(boolean create, HttpServletRequest request, HttpServletResponse response)
	{
		// The cast gives access to the requested id and the underlying HTTP request.
		HttpServletRequestImpl req = (HttpServletRequestImpl) request;
		String id = req.getRequestedSessionId();
		ObnefenHttpSession session = null;
		if (id != null) {
			// Marks the id as coming from the cookie exactly when the underlying HTTP request
			// reports no session id of its own.
			req.setSessionIdFromCookie(req.getHTTPRequest().getSessionId() == null);
			session = sessionManager.lookupSession(id, false, request, response);
			// An invalidated session under this id counts as missing, so with create set a new
			// session replaces it.
			if (session != null && !session.isValid()) {
				session = null;
			}
		}
		if (session == null && create) {
			// Draws new random ids until the manager holds no session under the one drawn.
			do {
				byte[] bytes = new byte[16];
				random.nextBytes(bytes);
				id = HexUtil.byteArrayToHex(bytes);
			} while (sessionManager.containsKey(id));
			session = sessionManager.lookupSession(id, true, request, response);
			// The session timeout is in minutes and the interval in seconds: a timeout of 30 gives
			// 1800.
			session.setMaxInactiveInterval(getSessionTimeout() * 60);
			Cookie cookie = new Cookie(SESSION_COOKIE_NAME, id);
			// The root application has an empty context root, so its cookie path is "/"; every
			// other application uses its own context root.
			cookie.setPath(getContextRoot().length() == 0 ? "/" : getContextRoot());
			response.addCookie(cookie);
		}
		return session;
	}

	/**
	 * The constraint whose url-pattern best matches the path and whose http-methods hold the
	 * method (no http-method means all methods), or null.
	 */
	public SecurityConstraint getSecurityConstraint(String pattern, String method)
	{
		if (pattern == null) {
			return null;
		}
		// The best-matching pattern's list is searched in order, so among constraints for one
		// pattern the earliest match wins. Example: entries [A, {POST}] and [B, null] with method
		// GET return B.
		ServletMappingResult smr = constraintMapper.map(pattern);
		if (smr == null) {
			return null;
		}
		List entries = (List) smr.getValue();
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.get(i);
			String[] methods = (String[]) entry[1];
			// The method comparison is case-sensitive, because List.contains uses equals.
			if (methods == null || methods.length == 0 || Arrays.asList(methods).contains(method)) {
				return (SecurityConstraint) entry[0];
			}
		}
		return null;
	}

	public Authenticator getAuthenticator()
	{
		return authenticator;
	}

	/**
	 * Instantiates the listener classes of the application and sends contextInitialized.
	 */
	public void startListeners()
	{
		Class[] classes = getListenerClasses();
		List context = new ArrayList(), contextAttr = new ArrayList(), session = new ArrayList(),
			 sessionAttr = new ArrayList(), request = new ArrayList(), requestAttr = new ArrayList();
		// A class whose constructor fails is logged and skipped, and the remaining listeners still
		// start.
		for (int i = 0; i < classes.length; i++) {
			Object listener;
			try {
				listener = classes[i].newInstance();
			} catch (Exception e) {
				log.error("Unable to create listener " + classes[i].getName(), e);
				continue;
			}
			// There is no else, so one object implementing several listener interfaces goes into
			// every matching list.
			if (listener instanceof ServletContextListener) context.add(listener);
			if (listener instanceof ServletContextAttributeListener) contextAttr.add(listener);
			if (listener instanceof HttpSessionListener) session.add(listener);
			if (listener instanceof HttpSessionAttributeListener) sessionAttr.add(listener);
			if (listener instanceof ServletRequestListener) request.add(listener);
			if (listener instanceof ServletRequestAttributeListener) requestAttr.add(listener);
		}
		// The arrays are replaced only after every class has been handled, so notifications keep
		// using the old arrays until each is swapped in.
		contextListeners = (ServletContextListener[]) context.toArray(new ServletContextListener[0]);
		contextAttributeListeners = (ServletContextAttributeListener[]) contextAttr.toArray(new ServletContextAttributeListener[0]);
		sessionListeners = (HttpSessionListener[]) session.toArray(new HttpSessionListener[0]);
		sessionAttributeListeners = (HttpSessionAttributeListener[]) sessionAttr.toArray(new HttpSessionAttributeListener[0]);
		requestListeners = (ServletRequestListener[]) request.toArray(new ServletRequestListener[0]);
		requestAttributeListeners = (ServletRequestAttributeListener[]) requestAttr.toArray(new ServletRequestAttributeListener[0]);

		ServletContextEvent event = new ServletContextEvent(this);
		// contextInitialized runs in declaration order; stop sends contextDestroyed in reverse.
		for (int i = 0; i < contextListeners.length; i++) {
			contextListeners[i].contextInitialized(event);
		}
	}

	/**
	 * Destroys the servlets, ends the sessions and sends contextDestroyed in reverse order.
	 */
	public void stop()
	{
		// Servlets are destroyed first, then sessions end, and the context listeners are told
		// last. sessionManager is null if init never reached that point.
		WebComponent[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			components[i].destroyPooledInstances();
		}
		if (sessionManager != null) {
			sessionManager.shutdown();
		}
		ServletContextEvent event = new ServletContextEvent(this);
		for (int i = contextListeners.length - 1; i >= 0; i--) {
			contextListeners[i].contextDestroyed(event);
		}
	}

	/**
	 * Creates and inits every filter; false when one of them fails.
	 */
	public boolean startFilters()
	{
		boolean result = true;
		Filter[] filters = getFilters();
		// A failing filter is logged and left out of filterConfigs, the others still start, and
		// the result tells only whether all of them succeeded.
		for (int i = 0; i < filters.length; i++) {
			try {
				filterConfigs.put(filters[i].getName(), new FilterConfigImpl(getClassLoader(), this, filters[i]));
			} catch (Exception e) {
				log.error("Unable to start filter " + filters[i].getName(), e);
				result = false;
			}
		}
		// Chains cached before this call may name filters that are no longer configured, so they
		// are dropped.
		filterChainCache.clear();
		return result;
	}

	public boolean stopFilters()
	{
		boolean result = true;
		// The values are copied to an array first; a failing destroy is logged and the remaining
		// filters are still destroyed.
		FilterConfigImpl[] configs = (FilterConfigImpl[]) filterConfigs.values().toArray(new FilterConfigImpl[0]);
		for (int i = 0; i < configs.length; i++) {
			try {
				configs[i].getFilter().destroy();
			} catch (Exception e) {
				log.error("Unable to stop filter " + configs[i].getFilterName(), e);
				result = false;
			}
		}
		filterConfigs.clear();
		filterChainCache.clear();
		return result;
	}

	/**
	 * Creates the servlets marked load-on-startup, in ascending startup order.
	 */
	public void loadServlets()
	{
		WebComponent[] components = getComponents();
		// Sorts by startup sequence, lowest first. Arrays.sort on objects is stable, so components
		// with equal sequences keep the order getComponents gave.
		Arrays.sort(components, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((WebComponent) o1).getStartupSeq() - ((WebComponent) o2).getStartupSeq();
			}
		});
		for (int i = 0; i < components.length; i++) {
			// Only load-on-startup components get an instance here; a failure is logged and the
			// next servlet is still loaded.
			if (components[i].getLoadOnStartup()) {
				try {
					components[i].getInstance(null);
				} catch (Exception e) {
					log.error("Unable to load servlet " + ((ModelElement) components[i]).getName(), e);
				}
			}
		}
	}

	public Map getFilterConfigs()
	{
		return filterConfigs;
	}

	javax.servlet.Filter[] getCachedFilterChain(String path, String dispatcher)
	{
		// The key joins path and dispatcher with a space, so path "/a" with dispatcher "X" becomes
		// "/a X", and each dispatcher gets its own chain for a path.
		return (javax.servlet.Filter[]) filterChainCache.get(path + ' ' + dispatcher);
	}

	void setCachedFilterChain(String path, String dispatcher, javax.servlet.Filter[] filters)
	{
		filterChainCache.put(path + ' ' + dispatcher, filters);
	}

	public void doSessionCleanup()
	{
		sessionManager.cleanupSessions(false);
	}

	/**
	 * Adds a servlet to the running application and maps it.
	 */
	public ServletComponent installServlet(String servletName, String implClass, String mapping, Class servletClass, String displayName)
	{
		// The component gets its name, class name, optional class and description before it is
		// added to the model and mapped, so lookups never see a half-set component.
		ServletComponent component = getMetaModelFactory().createServletComponent();
		component.setName(servletName);
		component.setClassname(implClass);
		if (servletClass != null) {
			component.setServletClass(servletClass);
		}
		component.setDescription(displayName);
		installComponent((AbstractWebComponent) component, servletName);
		addServletMapping(mapping, component);
		return component;
	}

	public synchronized void installComponent(AbstractWebComponent servletComponent, String servletName)
	{
		addModelElement(servletComponent);
		addWebComponentClass(servletComponent);
	}

	public void notifyServletRequestAttributeSet(HttpServletRequest aRequest, String aName, Object oldValue, Object newValue)
	{
		for (int i = 0; i < requestAttributeListeners.length; i++) {
			// A null old value means the name is new, so listeners get attributeAdded with the new
			// value; otherwise they get attributeReplaced with the old value.
			if (oldValue == null) {
				requestAttributeListeners[i].attributeAdded(new ServletRequestAttributeEvent(this, aRequest, aName, newValue));
			} else {
				requestAttributeListeners[i].attributeReplaced(new ServletRequestAttributeEvent(this, aRequest, aName, oldValue));
			}
		}
	}

	public void notifyServletRequestAttributeRemove(HttpServletRequest aRequest, String aName, Object value)
	{
		// Removing a request attribute that was not set sends no event.
		if (value == null) {
			return;
		}
		for (int i = 0; i < requestAttributeListeners.length; i++) {
			requestAttributeListeners[i].attributeRemoved(new ServletRequestAttributeEvent(this, aRequest, aName, value));
		}
	}

	public void notifyServletRequestInit(HttpServletRequest aRequest)
	{
		for (int i = 0; i < requestListeners.length; i++) {
			requestListeners[i].requestInitialized(new ServletRequestEvent(this, aRequest));
		}
	}

	public void notifyServletRequestDestroy(HttpServletRequest aRequest)
	{
		// requestDestroyed runs in the reverse of the order used for requestInitialized.
		for (int i = requestListeners.length - 1; i >= 0; i--) {
			requestListeners[i].requestDestroyed(new ServletRequestEvent(this, aRequest));
		}
	}

	public Map getAttributeMap()
	{
		return attributes;
	}

	public Map getInitParameterMap()
	{
		return initParameters;
	}

	public Endpoint[] getRegisteredEndpoints()
	{
		return container.getRegisteredEndpoints(this);
	}

	HttpSessionListener[] getHttpSessionListener()
	{
		return sessionListeners;
	}

	HttpSessionAttributeListener[] getHttpSessionAttributeListener()
	{
		return sessionAttributeListeners;
	}

	/**
	 * A servlet's exception goes to the error page mapped for it, or is shown as internal error.
	 */
	public void sendError(Throwable exception, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		((HttpServletResponseImpl) response).sendInternalError(exception);
	}

	// ServletContext =====================================================================

	/**
	 * The application registered for the uri on this application's first endpoint.
	 */
	public ServletContext getContext(String uri)
	{
		String[] endpointNames = getEndpointNames();
		// With no endpoint names the lookup falls back to "DEFAULT_ENDPOINT"; the container
		// resolves the uri.
		return container.getApplicationForContext(uri, endpointNames.length > 0 ? endpointNames[0] : "DEFAULT_ENDPOINT");
	}

	public String getMimeType(String file)
	{
		// The extension after the last dot is looked up in the application's mime mappings first,
		// then in the JDK file name map, so "a.tar.gz" is looked up as "gz". The result is null
		// when neither knows it.
		int idx = file.lastIndexOf('.');
		String result = null;
		if (idx != -1) {
			result = getMimeMapping(file.substring(idx + 1));
		}
		if (result == null) {
			result = URLConnection.getFileNameMap().getContentTypeFor(file);
		}
		return result;
	}

	public Set getResourcePaths(String path)
	{
		// A directory that does not exist gives null. Subdirectory names end in "/": for
		// "/WEB-INF" holding lib and web.xml, the set is "/WEB-INF/lib/" and "/WEB-INF/web.xml".
		DirHandle dir = getRootDir().openDir(stripSlashes(path));
		if (dir == null) {
			return null;
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		String[] names = dir.list();
		Set result = new HashSet();
		for (int i = 0; i < names.length; i++) {
			Handle handle = dir.open(names[i]);
			result.add(path + names[i] + (handle != null && handle.isDirectory() ? "/" : ""));
		}
		return result;
	}

	public URL getResource(String path) throws MalformedURLException
	{
		Handle handle = getRootDir().open(stripSlashes(path));
		if (handle == null) {
			return null;
		}
		try {
			// An IOException from the handle is reported as MalformedURLException, the only
			// checked exception this method declares.
			return handle.getURL();
		} catch (IOException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	public InputStream getResourceAsStream(String path)
	{
		FileHandle handle = getRootDir().openFile(stripSlashes(path));
		if (handle == null) {
			return null;
		}
		try {
			return handle.getInputStream();
		} catch (IOException e) {
			// A file that cannot be read is answered like a missing one, with null.
			return null;
		}
	}

	static String stripSlashes(String path)
	{
		// Removes every leading slash, so "//a/b" becomes "a/b" and "/" becomes empty, which names
		// the root.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * The path is local to the application; it is mapped like a request path.
	 */
	public RequestDispatcher getRequestDispatcher(String path)
	{
		if (path == null) {
			return null;
		}
		ServletMappingResult smr;
		// Mapping runs under the same lock as addServletMapping, while creating the dispatcher
		// stays outside the lock.
		synchronized (this) {
			smr = servletMapper.map(path);
		}
		if (smr == null) {
			return null;
		}
		// False marks a dispatcher found by path, unlike the true passed by getNamedDispatcher.
		return requestDispatcherFactory.createRequestDispatcher(this, (WebComponent) smr.getValue(), smr, false);
	}

	public RequestDispatcher getNamedDispatcher(String name)
	{
		WebComponent component = getComponent(name);
		if (component == null) {
			return null;
		}
		// A named dispatcher has no request path, so its mapping result carries only the
		// component.
		return requestDispatcherFactory.createRequestDispatcher(this, component, new ServletMappingResult(component, null, null, null, null, null), true);
	}

	/**
	 * @deprecated always null, as the servlet API asks.
	 */
	public Servlet getServlet(String name) throws ServletException
	{
		return null;
	}

	/**
	 * @deprecated always empty, as the servlet API asks.
	 */
	public Enumeration getServlets()
	{
		return Collections.enumeration(Collections.EMPTY_LIST);
	}

	/**
	 * @deprecated always empty, as the servlet API asks.
	 */
	public Enumeration getServletNames()
	{
		return Collections.enumeration(Collections.EMPTY_LIST);
	}

	public void log(String msg)
	{
		// Messages are prefixed with the context root so entries from different applications can
		// be told apart in the shared log.
		log.info(getContextRoot() + ": " + msg);
	}

	public void log(Exception exception, String msg)
	{
		log(msg, exception);
	}

	public void log(String message, Throwable throwable)
	{
		log.error(getContextRoot() + ": " + message, throwable);
	}

	public String getRealPath(String path)
	{
		try {
			// Joins the root directory's file with the relative path; when the root yields no file
			// (IOException), the result is null.
			return new File(getRootDir().getFile(), stripSlashes(path)).getPath();
		} catch (IOException e) {
			return null;
		}
	}

	public String getServerInfo()
	{
		return "Obnefen/" + Util.getVersion();
	}

	public void setInitParameter(String name, String value)
	{
		initParameters.put(name, value);
	}

	public String getInitParameter(String name)
	{
		return (String) initParameters.get(name);
	}

	public Enumeration getInitParameterNames()
	{
		// The keys are copied into a list, so the enumeration does not change when parameters are
		// set later.
		return Collections.enumeration(new ArrayList(initParameters.keySet()));
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public Enumeration getAttributeNames()
	{
		// Holds the map's lock while copying, as iterating a synchronized map requires, so a
		// concurrent setAttribute cannot change the keys during the copy.
		synchronized (attributes) {
			return Collections.enumeration(new ArrayList(attributes.keySet()));
		}
	}

	public void setAttribute(String name, Object value)
	{
		// A null value removes the attribute, as the servlet API requires.
		if (value == null) {
			removeAttribute(name);
			return;
		}
		// put returns the previous value, which decides between added and replaced; replaced
		// events carry the old value.
		Object oldValue = attributes.put(name, value);
		for (int i = 0; i < contextAttributeListeners.length; i++) {
			if (oldValue == null) {
				contextAttributeListeners[i].attributeAdded(new ServletContextAttributeEvent(this, name, value));
			} else {
				contextAttributeListeners[i].attributeReplaced(new ServletContextAttributeEvent(this, name, oldValue));
			}
		}
	}

	public void removeAttribute(String name)
	{
		Object oldValue = attributes.remove(name);
		// Removing an attribute that was not set sends no event.
		if (oldValue == null) {
			return;
		}
		for (int i = 0; i < contextAttributeListeners.length; i++) {
			contextAttributeListeners[i].attributeRemoved(new ServletContextAttributeEvent(this, name, oldValue));
		}
	}

	public String getServletContextName()
	{
		return getDisplayName();
	}

	// PortletContainer ===================================================================

	public PortletURL doInteraction(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode mode)
		throws PortletException, IOException
	{
		// Portlet calls go to the PortletContainerImpl created at the end of init.
		return portletContainer.doInteraction(portalContext, req, res, portletName, windowId, mode);
	}

	public void getMarkup(PortalContext portalContext, HttpServletRequest req, HttpServletResponse res, String portletName, String windowId, PortletMode mode)
		throws PortletException, IOException
	{
		portletContainer.getMarkup(portalContext, req, res, portletName, windowId, mode);
	}
}
