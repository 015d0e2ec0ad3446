/*
 * Serves named HTTP endpoints on TCP listeners from the TCPService and acts as the HTTPService for
 * the containers. Init looks up TCPService, publishes itself and builds the endpoint MOs, either
 * through the HTTPResourceMO or straight from the "endpoints" node; each MO comes in through
 * addEndpoint into endpointMOs. doStart opens every endpoint: its MO becomes up to three
 * EndpointDefs (plain HTTP, HTTPS, AJP13), each bound to a TCP endpoint with one shared handler
 * per TCP endpoint, and the handlers registered for that name are added again. Registrations by
 * name are remembered so a reopened endpoint serves them again, and closing one removes its
 * handlers and shuts TCP endpoints no other name uses. State changes run while holding this
 * kernlet's lock.
 */
package com.obnefen.eas.http;

import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.DuplicateContextRootException;
import com.obnefen.eas.api.service.HTTPService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.TCPService;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Kernlet "HTTP": serves the named HTTP endpoints of its preferences (endpoints/NAME) on TCP
 * endpoints of the TCPService, plain HTTP, HTTPS and AJP13, and publishes HTTPService, through
 * which the containers register an HTTPHandler per context root and endpoint name. Each endpoint
 * is managed by an HTTPEndpointMO below the kernlet's HTTPResourceMO.
 */
public class HTTPKernlet extends AbstractEASKernlet implements HTTPService, BeanContextServiceProvider
{
	static final Category log = Category.getInstance(HTTPKernlet.class);

	/**
	 * Static, so shared by every kernlet instance in the VM; set before endpoints close in doStop
	 * and cleared in doStart and doDestroy.
	 */
	private static boolean shuttingDown;

	TCPService tcpService;
	HTTPResourceMO resourceMO;

	/**
	 * Endpoint name to the HTTPEndpointMO that describes it.
	 */
	Map endpointMOs = new HashMap();

	/**
	 * Endpoint name to the List of EndpointDef of its open TCP endpoints.
	 */
	Map namedEndpoints = new HashMap();

	/**
	 * TCP endpoint to its AbstractEndpointHandler; one handler serves every named endpoint on it.
	 */
	Map endpointHandlers = new HashMap();

	/**
	 * The handlers registered by endpoint name, as {contextRoot, name, HTTPHandler}, so that an
	 * endpoint opened later serves them too.
	 */
	List registrations = new ArrayList();

	/**
	 * Read by addEndpoint: endpoints added before doStart only wait in endpointMOs, and doStart
	 * opens them.
	 */
	boolean started;

	public HTTPKernlet()
	{
		setRunLevel(4);
		setName("HTTP");
	}

	/**
	 * True while the server stops; requests then get 503.
	 */
	public static boolean shuttingDown()
	{
		return shuttingDown;
	}

	protected void doConfigure() throws KernletConfigurationException
	{
	}

	protected void doInit() throws KernletInitException
	{
		super.doInit();
		BeanContextServices services = (BeanContextServices) getBeanContext();
		try {
			// Passes itself as requestor and as revocation listener; a TooManyListenersException
			// is only logged and then fails init through the null check below.
			tcpService = (TCPService) services.getService(this, this, TCPService.class, null, this);
		} catch (TooManyListenersException ex) {
			log.error("Unable to lookup TCPService", ex);
		}
		if (tcpService == null) {
			throw new KernletInitException(this, null, "Unable to lookup TCPService");
		}
		// Published with this kernlet as the provider, so getService below hands every requestor
		// this same object.
		services.addService(HTTPService.class, this);

		try {
			J2EEManagementService mgmtService = getJ2EEManagementService();
			MBeanServer mbeanServer = mgmtService.getMBeanServer();
			resourceMO = new HTTPResourceMO(mbeanServer,
				new ObjectName(Util.createHTTPResourceName("HTTP", mgmtService.getServerNamePart(), null)), this);
		} catch (Exception e) {
			log.warn("HTTP kernlet failed to initialize its management aspect", e);
		}
		try {
			// Without a management object each child of the "endpoints" node becomes an
			// HTTPEndpointMO with no MBean server and no object name.
			if (resourceMO != null) {
				resourceMO.configure(preferences);
			} else {
				ObnefenPreferences endpointPrefs = preferences.node("endpoints");
				String[] names = endpointPrefs.childrenNames();
				for (int i = 0; i < names.length; i++) {
					// With null preferences the constructor writes nothing, and configure then
					// sets every field from the node before the endpoint is added.
					HTTPEndpointMO endpointMO = new HTTPEndpointMO(null, null, null, null, null, null, false, null, null,
																   false, null, null, false, null, this);
					endpointMO.configure(endpointPrefs.node(names[i]));
					endpointMO.loadAndRegister();
				}
			}
		} catch (Exception e) {
			// Any failure here, including a non-numeric port in a node, fails init.
			throw new KernletInitException(this, e, "Unable to configure the HTTP endpoints: " + e.getMessage());
		}
	}

	private boolean isAjpv13Enabled()
	{
		// Without a management object the kernlet's own preferences decide, with AJP13 on by
		// default at port 8009.
		return resourceMO != null ? resourceMO.isAjpv13Enabled() : preferences.getBoolean("ajpv13Enabled", true);
	}

	private int getAjpv13Port()
	{
		return resourceMO != null ? resourceMO.getAjpv13Port() : preferences.getInt("ajpv13Port", 8009);
	}

	protected void doStart() throws KernletStartException
	{
		super.doStart();
		// Cleared before opening, so a kernlet restarted after a stop serves again instead of
		// answering 503.
		shuttingDown = false;
		synchronized (this) {
			started = true;
			for (Iterator i = endpointMOs.values().iterator(); i.hasNext();) {
				openEndpoint((HTTPEndpointMO) i.next());
			}
		}
	}

	protected void doStop() throws KernletStopException
	{
		shuttingDown = true;
		synchronized (this) {
			started = false;
			// The names are copied first because closeEndpoint removes entries from namedEndpoints
			// during the loop.
			String[] names = (String[]) namedEndpoints.keySet().toArray(new String[0]);
			for (int i = 0; i < names.length; i++) {
				closeEndpoint(names[i]);
			}
		}
		super.doStop();
	}

	/**
	 * The endpoints are closed by now; a server started later in this VM serves again.
	 */
	protected void doDestroy() throws KernletDestroyException
	{
		super.doDestroy();
		// Also cleared here, since the static flag would otherwise still be set for a later server
		// in the same VM.
		shuttingDown = false;
	}

	// Endpoints, driven by the HTTPEndpointMOs ===========================================

	/**
	 * Adds the endpoint, or replaces the one of the same name; it opens at once when the kernlet
	 * runs.
	 */
	synchronized void addEndpoint(HTTPEndpointMO endpointMO)
	{
		String name = endpointMO.getName();
		// Closing first releases the old listeners and handlers; for example, setHttpPort on a
		// running endpoint reaches here through changed, closes the old port and opens the new
		// one.
		if (namedEndpoints.containsKey(name)) {
			closeEndpoint(name);
		}
		endpointMOs.put(name, endpointMO);
		if (started) {
			openEndpoint(endpointMO);
		}
	}

	synchronized void removeEndpoint(String name)
	{
		if (namedEndpoints.containsKey(name)) {
			closeEndpoint(name);
		}
		endpointMOs.remove(name);
	}

	private void openEndpoint(HTTPEndpointMO mo)
	{
		// An empty virtual or default host is treated like none.
		final String virtualHost = emptyToNull(mo.getVirtualHost());
		final String defaultHost = emptyToNull(mo.getDefaultHost());
		List defs = new ArrayList();

		if (mo.isHttpEnabled()) {
			// The port is final for the creator below; the TCP endpoint is made only when the loop
			// further down calls create.
			final Integer port = mo.getHttpPort();
			EndpointDef def = createDef(mo, port, virtualHost, defaultHost, false);
			// A missing port gives a null def: that protocol is skipped and the others still open.
			if (def != null) {
				def.setEndpointCreator(new EndpointCreator() {
					public Endpoint create() {
						return tcpService.getOrCreateEndpoint(null, port.intValue());
					}
				});
				defs.add(def);
			}
		}
		if (mo.isHttpsEnabled()) {
			final Integer port = mo.getHttpsPort();
			final HTTPEndpointMO endpointMO = mo;
			EndpointDef def = createDef(mo, port, virtualHost, defaultHost, true);
			if (def != null) {
				def.setEndpointCreator(new EndpointCreator() {
					// The SSL settings are read at open time, so a reopen picks up changed values;
					// the key manager algorithm comes from a system property and defaults to
					// "SunX509".
					public Endpoint create() throws Exception {
						return tcpService.getOrCreateSSLEndpoint(null, port, endpointMO.getSslProtocol(),
							System.getProperty("obnefen.security.keymanager", "SunX509"), null,
							endpointMO.getKeystoreName(), endpointMO.getTruststoreName(),
							new Boolean(endpointMO.isRequireConfidentiality()),
							new Boolean(endpointMO.isRequireIntegrity()),
							new Boolean(endpointMO.isRequireTrustInClient()),
							new Boolean(endpointMO.isRequireTrustInServer()));
					}
				});
				defs.add(def);
			}
		}
		// AJP13 needs both this endpoint's flag and the kernlet-wide one; the endpoint's own port
		// wins, otherwise the kernlet's, e.g. 8009 with no management object and no key.
		if (mo.isAjpv13Enabled() && isAjpv13Enabled()) {
			final Integer port = mo.getAjpv13Port() != null ? mo.getAjpv13Port() : new Integer(getAjpv13Port());
			EndpointDef def = createDef(mo, port, virtualHost, defaultHost, false);
			// Local marks the AJP13 def: it gets an AJPv13EndpointHandler and no backlog.
			def.setLocal(true);
			def.setEndpointCreator(new EndpointCreator() {
				public Endpoint create() {
					return tcpService.getOrCreateEndpoint(null, port.intValue());
				}
			});
			defs.add(def);
		}

		// Holds only the defs that opened; a failing protocol is logged and the rest still open.
		List opened = new ArrayList();
		for (int i = 0; i < defs.size(); i++) {
			EndpointDef def = (EndpointDef) defs.get(i);
			try {
				Endpoint endpoint = def.getEndpointCreator().create();
				def.setEndpoint(endpoint);
				// One handler serves each TCP endpoint, so when two names share a port the handler
				// made for the first, with its type and default host, serves both.
				AbstractEndpointHandler handler = (AbstractEndpointHandler) endpointHandlers.get(endpoint);
				if (handler == null) {
					if (def.isLocal()) {
						handler = new AJPv13EndpointHandler();
					} else {
						handler = new HTTPEndpointHandler(def.getDefaultHost());
					}
					tcpService.addEndpointHandler(endpoint, handler);
					endpointHandlers.put(endpoint, handler);
				}
				// HTTPS uses the HTTPS backlog, AJP13 none and plain HTTP the HTTP backlog; null
				// leaves the endpoint's backlog as it is.
				Integer backlog = def.isSecure() ? mo.getHttpsBacklog() : def.isLocal() ? null : mo.getHttpBacklog();
				if (backlog != null) {
					endpoint.setBacklog(backlog.intValue());
				}
				opened.add(def);
				if (log.isDebugEnabled()) {
					log.debug("Endpoint " + mo.getName() + " opened on " + endpoint);
				}
			} catch (Exception e) {
				log.error("Unable to open endpoint " + mo.getName() + " on port " + def.getPort(), e);
			}
		}
		// Stored even when empty, so the name counts as open and closeEndpoint can find it.
		namedEndpoints.put(mo.getName(), opened);

		// Each registration is {contextRoot, name, handler}; those for this name are added to the
		// new listeners, and a duplicate context root is logged without stopping the others.
		for (int i = 0; i < registrations.size(); i++) {
			Object[] registration = (Object[]) registrations.get(i);
			if (mo.getName().equals(registration[1])) {
				try {
					addToDefs(opened, (String) registration[0], (HTTPHandler) registration[2]);
				} catch (DuplicateContextRootException e) {
					log.error("Unable to register context root " + registration[0] + " on endpoint " + mo.getName(), e);
				}
			}
		}
	}

	private EndpointDef createDef(HTTPEndpointMO mo, Integer port, String virtualHost, String defaultHost, boolean secure)
	{
		if (port == null) {
			log.error("Endpoint " + mo.getName() + " has no " + (secure ? "https" : "http") + " port");
			return null;
		}
		EndpointDef def = new EndpointDef();
		def.setPort(port.intValue());
		def.setVirtualHost(virtualHost);
		def.setDefaultHost(defaultHost);
		def.setSecure(secure);
		return def;
	}

	/**
	 * Takes the handlers of the named endpoint away and closes each TCP endpoint no other named
	 * endpoint uses.
	 */
	private void closeEndpoint(String name)
	{
		// Removed first so that isInUse below sees only other names' listeners.
		List defs = (List) namedEndpoints.remove(name);
		for (int i = 0; i < defs.size(); i++) {
			EndpointDef def = (EndpointDef) defs.get(i);
			Endpoint endpoint = def.getEndpoint();
			AbstractEndpointHandler handler = (AbstractEndpointHandler) endpointHandlers.get(endpoint);
			// Takes each context root registered for this name off the shared handler under this
			// def's virtual host; the registrations stay so a reopen adds them again.
			for (int j = 0; j < registrations.size(); j++) {
				Object[] registration = (Object[]) registrations.get(j);
				if (name.equals(registration[1])) {
					handler.removeHTTPHandler((String) registration[0], def.getVirtualHost());
				}
			}
			// A TCP endpoint still used by another name keeps its handler and stays open.
			if (!isInUse(endpoint)) {
				endpointHandlers.remove(endpoint);
				tcpService.removeEndpointHandler(endpoint);
				try {
					tcpService.removeEndpoint(endpoint.getLocalAddress(), endpoint.getPort());
				} catch (Exception e) {
					log.error("Unable to remove endpoint " + endpoint, e);
				}
			}
		}
	}

	private boolean isInUse(Endpoint endpoint)
	{
		for (Iterator i = namedEndpoints.values().iterator(); i.hasNext();) {
			List defs = (List) i.next();
			for (int j = 0; j < defs.size(); j++) {
				// Compared by identity, so two defs share a TCP endpoint only when the TCPService
				// returned the same object.
				if (((EndpointDef) defs.get(j)).getEndpoint() == endpoint) {
					return true;
				}
			}
		}
		return false;
	}

	private void addToDefs(List defs, String contextRoot, HTTPHandler handler) throws DuplicateContextRootException
	{
		for (int i = 0; i < defs.size(); i++) {
			// A DuplicateContextRootException from one def stops the loop, so later defs of the
			// same name do not get the handler.
			EndpointDef def = (EndpointDef) defs.get(i);
			((AbstractEndpointHandler) endpointHandlers.get(def.getEndpoint())).addHTTPHandler(contextRoot, def.getVirtualHost(), handler);
		}
	}

	private static String emptyToNull(String s)
	{
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * The handler of a TCP endpoint that no named endpoint describes.
	 */
	private AbstractEndpointHandler getOrCreateHandler(Endpoint endpoint)
	{
		AbstractEndpointHandler handler = (AbstractEndpointHandler) endpointHandlers.get(endpoint);
		if (handler == null) {
			// No default host for a TCP endpoint used directly; a failure to attach is only
			// logged, and the handler is still stored.
			handler = new HTTPEndpointHandler(null);
			try {
				tcpService.addEndpointHandler(endpoint, handler);
			} catch (Exception e) {
				log.error("Unable to serve HTTP on " + endpoint, e);
			}
			endpointHandlers.put(endpoint, handler);
		}
		return handler;
	}

	// HTTPService ========================================================================

	public synchronized void addHTTPHandler(String contextRoot, Endpoint endpoint, HTTPHandler handler) throws DuplicateContextRootException
	{
		// Direct endpoints have no virtual host, so the handler is added under null.
		getOrCreateHandler(endpoint).addHTTPHandler(contextRoot, null, handler);
	}

	public synchronized void addHTTPHandler(String contextRoot, InetAddress host, int port, HTTPHandler handler) throws DuplicateContextRootException
	{
		addHTTPHandler(contextRoot, tcpService.getOrCreateEndpoint(host, port), handler);
	}

	/**
	 * The token is the name of an endpoint.
	 */
	public synchronized void addHTTPHandler(String contextRoot, String token, HTTPHandler handler) throws DuplicateContextRootException
	{
		// Adds to the listeners already open under the name; the registration is kept in any case,
		// so an endpoint opened later gets it too, unless addToDefs threw.
		List defs = (List) namedEndpoints.get(token);
		if (defs != null) {
			addToDefs(defs, contextRoot, handler);
		}
		registrations.add(new Object[] {contextRoot, token, handler});
	}

	public synchronized void removeHTTPHandler(String contextRoot, Endpoint endpoint)
	{
		AbstractEndpointHandler handler = (AbstractEndpointHandler) endpointHandlers.get(endpoint);
		if (handler != null) {
			handler.removeHTTPHandler(contextRoot, null);
		}
	}

	public synchronized void removeHTTPHandler(String contextRoot, InetAddress host, int port)
	{
		Endpoint endpoint = tcpService.getEndpoint(host, port);
		if (endpoint != null) {
			removeHTTPHandler(contextRoot, endpoint);
		}
	}

	/**
	 * The host is the name of an endpoint.
	 */
	public synchronized void removeHTTPHandler(String contextRoot, String host)
	{
		// Every matching registration is dropped, duplicates included, before the handler leaves
		// the open listeners.
		for (Iterator i = registrations.iterator(); i.hasNext();) {
			Object[] registration = (Object[]) i.next();
			if (contextRoot.equals(registration[0]) && host.equals(registration[1])) {
				i.remove();
			}
		}
		List defs = (List) namedEndpoints.get(host);
		if (defs != null) {
			for (int i = 0; i < defs.size(); i++) {
				EndpointDef def = (EndpointDef) defs.get(i);
				((AbstractEndpointHandler) endpointHandlers.get(def.getEndpoint())).removeHTTPHandler(contextRoot, def.getVirtualHost());
			}
		}
	}

	public synchronized void removeHTTPHandler(HTTPHandler handler)
	{
		// Copied because the method called below removes entries from registrations.
		Object[] all = registrations.toArray();
		for (int i = 0; i < all.length; i++) {
			Object[] registration = (Object[]) all[i];
			if (registration[2] == handler) {
				removeHTTPHandler((String) registration[0], (String) registration[1]);
			}
		}
	}

	public synchronized String[] getNamedEndpoints()
	{
		// Every known endpoint name, open or not.
		return (String[]) endpointMOs.keySet().toArray(new String[0]);
	}

	public synchronized Endpoint[] getEndpoints(String namedEndpoint)
	{
		// Empty when the name is not open; protocols that failed to open are absent.
		List defs = (List) namedEndpoints.get(namedEndpoint);
		if (defs == null) {
			return new Endpoint[0];
		}
		Endpoint[] result = new Endpoint[defs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((EndpointDef) defs.get(i)).getEndpoint();
		}
		return result;
	}

	/**
	 * The handler serving the context root on the first open TCP endpoint of the named endpoint.
	 */
	public synchronized HTTPHandler getHTTPHandler(String contextRoot, String namedEndpoint)
	{
		List defs = (List) namedEndpoints.get(namedEndpoint);
		if (defs == null || defs.isEmpty()) {
			return null;
		}
		// The first def is plain HTTP when that opened, because openEndpoint adds HTTP, then
		// HTTPS, then AJP13.
		EndpointDef def = (EndpointDef) defs.get(0);
		return ((AbstractEndpointHandler) endpointHandlers.get(def.getEndpoint())).getHTTPHandler(contextRoot, def.getVirtualHost());
	}

	// BeanContextServiceProvider =========================================================

	public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
	{
		// No service selectors are offered.
		return new ArrayList().iterator();
	}

	public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
	{
		// Every requestor gets this kernlet, whatever the class or selector.
		return this;
	}

	/**
	 * Nothing is held per requestor, so there is nothing to release.
	 */
	public void releaseService(BeanContextServices bcs, Object requestor, Object service)
	{
	}
}
