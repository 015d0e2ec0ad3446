/*
 * Runs web applications for one system container and connects them to the shared HTTP service.
 * addWebApplication initialises each application and queues it in apps. doStart starts every
 * queued application, registers one HTTP handler per endpoint name, schedules periodic session
 * cleanup and creates JMX management objects; doStop undoes these steps in reverse. Each incoming
 * request enters through AppHTTPHandler into handleRequest, which reuses per-thread servlet
 * request/response objects and runs them inside a WebInvocationBlock so the component transaction
 * manager can track the call. Services are looked up lazily from the bean context and dropped from
 * the cache when revoked.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.SystemContainer;
import com.obnefen.eas.api.container.WebContainer;
import com.obnefen.eas.api.http.HTTPHandler;
import com.obnefen.eas.api.http.HTTPRequest;
import com.obnefen.eas.api.http.HTTPResponse;
import com.obnefen.eas.api.kernlet.PerformPlannedFailOverEvent;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.management.servermodel.WebModuleImpl;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MetaModelFactoryCreateOperations;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.RequestDispatcherFactory;
import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.impl.DefaultWebApplication;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.DuplicateContextRootException;
import com.obnefen.eas.api.service.HTTPService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.api.service.TCPService;
import com.obnefen.eas.api.tcp.Endpoint;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.web.management.ServletMO;
import com.obnefen.eas.web.metamodel.WebMetaModelFactory;
import com.obnefen.eas.web.model.AbstractJ2EEContainer;
import com.obnefen.eas.web.model.DefaultJspFactory;
import com.obnefen.eas.web.security.DefaultWebAuthorizationService;
import com.obnefen.eas.web.webservices.DefaultWebServiceInstaller;
import com.obnefen.kernlet.KernletEvent;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.Command;
import com.obnefen.util.dir.DirHandleClassLoader;

import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspFactory;
import javax.transaction.SystemException;

import org.apache.log4j.Category;

public class ReflectiveWebContainer extends AbstractJ2EEContainer
							        implements WebContainer, RequestDispatcherFactory
{
	/**
	 * Set by doDestroy; once true, checkDestroyed makes every later request fail with
	 * IllegalStateException.
	 */
	protected boolean destroyed = false;
	protected HTTPService httpService;
	protected TCPService tcpService;
	protected SecurityService securityService;
	/**
	 * Every application that passed addWebApplication, in the order added; doStart, doStop,
	 * session cleanup and getWebApplications all iterate this list.
	 */
	protected ArrayList apps = new ArrayList();
	protected ArrayList ejbJars = new ArrayList();	
	protected ManagementHelper managementHelper;
	protected SessionCleanupCommand sessionCleanupCommand;
	protected AuthorizationService authorizationService;
	
	public ReflectiveWebContainer()
	{
		setRunLevel(10);
		setName("Reflective Web Container");
	}

	@Override
	public J2EEManagementService getJ2EEManagementService() {
		return super.getJ2EEManagementService();
	}

	@Override
	public AuthorizationService getAuthorizationService() {
		// Lazily cached: the superclass's service is preferred, and a
		// DefaultWebAuthorizationService built on the security service is created only when that
		// returns null.
		if(authorizationService == null) {
			this.authorizationService = super.getAuthorizationService();
			if(authorizationService == null) {
				this.authorizationService = new DefaultWebAuthorizationService(getSecurityService());
			}
		}
		return this.authorizationService;
	}

	@Override
	protected ServerBus getServerBus() {
		return super.getServerBus();						
	}
	
	/**
	 * Builds the JMX objects (one web module per started application plus one per servlet) after
	 * doStart and removes them again in doStop.
	 */
	class ManagementHelper
	{
		String systemContainerName;
		/**
		 * Holds every object created here so unregisterManagementObjects can remove them; it is
		 * set to null afterwards, so a helper is good for one start/stop cycle only.
		 */
		ArrayList registeredManagedObjects;
		
		ManagementHelper() {
			systemContainerName = getSystemContainer().getContainerName();
			registeredManagedObjects = new ArrayList();
		}

		void registerManagementObjects() {			
			// Only applications that doStart registered successfully are given management objects.
			for(Iterator i = startedApplications.iterator(); i.hasNext();) {
				WebConApplication app = (WebConApplication) i.next();
				String appPartName = null;
				// appPartName is the owner's qualified name, or stays null for an application
				// without an owner.
				if(((ModelElement)app).getOwner()!=null)
					appPartName = ((ModelElement)app).getOwner().getQualifiedName();
				String warName = null;
				String serverName = getJ2EEManagementService().getServerNamePart();
				WebModuleImpl webModule = null;
				try {
					warName = com.obnefen.eas.api.management.servermodel.Util.createWebModuleName(((ModelElement)app).getQualifiedName(), appPartName, serverName, systemContainerName, null);
				} catch(Exception e) {
					log.error("Unable to create J2EE Management name for web archive (name=" + ((ModelElement)app).getName() + ")", e);
					// Without a valid name no module and none of its servlets are registered; the
					// loop moves on to the next application.
					continue;
				}
				try {
					webModule = new WebModuleImpl(getJ2EEManagementService().getMBeanServer(), new ObjectName(warName));
					registeredManagedObjects.add(webModule);
				} catch (Exception e) {
					log.error("Failed to create J2EE Management Object for web archive (name=" + ((ModelElement)app).getName() + ")", e);
					// A failed module creation also skips this application's servlets.
					continue;
				}
				// The application's qualified name is passed as warName, not the module's JMX
				// object name built above.
				registerServlets(app, ((ModelElement)app).getQualifiedName(), appPartName, serverName, systemContainerName);

			}
		}
		
		void registerServlets(WebConApplication app, String warName, String appPartName, String serverName, String systemContainerName) {
			Class componentClass; {
				try {	
					componentClass = Class.forName("com.obnefen.eas.api.metamodel.WebComponent");
				} catch(ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			// Collects every WebComponent element in the application's namespace; each one gets
			// its own ServletMO.
			WebComponent[] componentNodes = (WebComponent[]) ((Namespace)app).selectModelElements(new TypePredicate(componentClass));

			for (int n=0; n<componentNodes.length; n++) {
				WebComponent servletComponent = componentNodes[n];
				registerServlet(servletComponent, warName, appPartName, serverName, systemContainerName);
			}
		}
		
		void registerServlet(WebComponent servletComponent, String warName, String appPartName, String serverName, String systemContainerName) {
			String name = null;
			try {
				name = com.obnefen.eas.api.management.servermodel.Util.createServletName(((ModelElement)servletComponent).getName(), serverName, systemContainerName, warName, appPartName, null);
			} catch (Exception e) {
				log.error("Failed to create J2EE Management name for servlet(name=" + ((ModelElement)servletComponent).getName() + ")", e);
				// A servlet whose name cannot be built is logged and skipped; the other servlets
				// are still registered.
				return;
			}
			try {
				ServletMO servletMO = new ServletMO(getJ2EEManagementService().getMBeanServer(), new ObjectName(name), servletComponent);
				registeredManagedObjects.add(servletMO);				
			} catch (Exception e) {
				log.error("Failed to create/register J2EE Management Object for serlvet (name=" + ((ModelElement)servletComponent).getName() + ")", e);
			}
		}
		
		void unregisterManagementObjects() {
			for(int i=0, size=registeredManagedObjects.size(); i<size; i++) {
				AbstractJ2EEManagedObject mo = (AbstractJ2EEManagedObject) registeredManagedObjects.get(i);
				try {
					// An MBean that is already gone raises InstanceNotFoundException, which is
					// ignored; other failures are logged and the loop continues, so one bad object
					// does not block the rest.
					mo.unregister();
				} catch (InstanceNotFoundException e) {
				} catch (Exception ex) {
					log.warn("failed to unregister management object " + mo.getObjectName(), ex);
				}
			}
			this.registeredManagedObjects = null;
		}
	}

	/**
	 * Created in doInit and published as a bean-context service; its web applications are added to
	 * this container at the start of doStart.
	 */
	EjbWebServiceInstallerImpl ejbWebServiceInstaller;
	
	protected void doInit()
	throws KernletInitException
	{
		// Registers the EJB web-service installer as a service so other components can find it,
		// then resolves the ComponentTransactionManager that WebInvocationBlock needs; any lookup
		// failure aborts initialisation.
		ejbWebServiceInstaller = new EjbWebServiceInstallerImpl();
		BeanContextServices beanContext = (BeanContextServices) getBeanContext();
		Class ejbWebServiceInstallerClass = null; {
			try {	
				ejbWebServiceInstallerClass = Class.forName("com.obnefen.eas.api.service.EjbWebServiceInstaller");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		beanContext.addService(ejbWebServiceInstallerClass, ejbWebServiceInstaller);
		BeanContextServices bcs = (BeanContextServices) getBeanContext();
		try {
			Class componentTransactionManagerClass; {
				try {
					componentTransactionManagerClass = Class.forName("com.obnefen.eas.api.service.ComponentTransactionManager");
				} catch(ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			this.componentTransactionManager = (ComponentTransactionManager)bcs.getService(this, this, componentTransactionManagerClass, null, this);			
		} catch(Exception e) {
			throw new KernletInitException(this, null, "Unable to lookup ComponentTransactionManager: " + e.getMessage());
		}
	}

	/**
	 * Applications whose start and handler registration succeeded in the current doStart; doStop
	 * unregisters handlers only for these and then resets it to null.
	 */
	ArrayList startedApplications;	
	ComponentTransactionManager componentTransactionManager;
	static final Category log;

	protected void doStart()
		throws KernletStartException
	{
		super.doStart();
		// Web-service applications are appended to apps before the start loop so they are started
		// like any other; one that fails to initialise is logged and skipped.
		WebApplication[] ejbWSWebApps = ejbWebServiceInstaller.getWebApplications();
		for(int i=0; i<ejbWSWebApps.length; i++) {
			WebApplication ejbWSWebApp = ejbWSWebApps[i];
			try {
				addWebApplication(ejbWSWebApp);
			} catch (KernletInitException e) {
				log.error("error while creating web application for ejb web services for system container: " + getSystemContainer().getName(), e);
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("Starting web container: " + this);
		}
		// Filled one entry per successful start, so a start failing halfway leaves only the
		// earlier applications here for doStop to unregister.
		startedApplications = new ArrayList(); //to keep track of web applications which are started at this point
		WebConApplication app = null;
		try {
			for(Iterator i = apps.iterator(); i.hasNext();) {
				app = (WebConApplication) i.next();
				app.setContainer(this);
				startWebApplication(app);
				startedApplications.add(app);
			}
			// The cleanup timer starts only after every application has started.
			startSessionTimer();
		} catch(DuplicateContextRootException e) {
			String message = e.getMessage();
			// When the exception carries no message, the failing application's context root is
			// used in the log and in the thrown exception.
			if(message == null || message.trim().length()==0) {
				message = app.getContextRoot();
			}
			log.error("Failed to register web-app <display-name=" + app.getDisplayName() + "> : there is already registered a web-app at \"" + message + "\"");
			throw new KernletStartException(this, e, "Unable to start web-container; there is already registered "
							+ " a web-application at \"" + message + "\"");
		} catch (Throwable e) {
			log.error("Failed to start web-container", e);
			throw new KernletStartException(this, e, "Failed to start web-container: " + e.getMessage());
		}
		// Management objects are created only when startup fully succeeded.
		managementHelper = new ManagementHelper();
		managementHelper.registerManagementObjects();
	}

	/**
	 * Revokes the installer service published in doInit and marks the container destroyed so
	 * handleRequest refuses further work.
	 */
	public void doDestroy() {
		log.debug("web container destroyed");
		destroyed = true;
		BeanContextServices beanContext = (BeanContextServices) getBeanContext();
		Class ejbWebServiceInstallerClass = null; {
			try {	
				ejbWebServiceInstallerClass = Class.forName("com.obnefen.eas.api.service.EjbWebServiceInstaller");
			} catch(ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		beanContext.revokeService(ejbWebServiceInstallerClass, ejbWebServiceInstaller, true);
	}
	
	void checkDestroyed()
	{
		if(destroyed) {
			throw new IllegalStateException("web container has been destroyed");
		}
	}
	
	/**
	 * Self-rescheduling task that runs doSessionCleanup on every application and then schedules
	 * itself again one interval later on the default HTTP thread pool.
	 */
	static class SessionCleanupCommand implements Command
	{
		ReflectiveWebContainer container;
		SessionCleanupCommand(ReflectiveWebContainer container) {
			this.container = container;
		}
		boolean done = false;
		
		/**
		 * Synchronised with cancel, so once cancel returns no new run can begin and the task is
		 * not rescheduled.
		 */
		public synchronized void execute() {
			if(!done) {
				try {
					for(Iterator i = container.apps.iterator(); i.hasNext();) {
						WebConApplication app = (WebConApplication) i.next();
						app.doSessionCleanup();
					}
				} catch(Exception e) {
					// One failing application ends the sweep for this round, but the task is still
					// rescheduled below.
					log.warn("Got exception in SessionCleanup", e);
				}
			}				
			if(!done) {
				// The interval is in seconds and converted to milliseconds; for example an
				// interval of 60 schedules the next run 60000 ms from now.
				container.getThreadPool("DefaultHTTPThreadPool").executeLater(this, new Date(System.currentTimeMillis() + Util.getSessionCleanupInterval() * 1000));
			}
		}
		
		synchronized void cancel() {
			done = true;
			// Dropping the container reference lets a stopped container be collected even while a
			// scheduled run is still pending.
			this.container = null;
		}
	}
	
	private void startSessionTimer() {
		sessionCleanupCommand = new SessionCleanupCommand(this);
		getThreadPool("DefaultHTTPThreadPool").executeLater(sessionCleanupCommand, 
					new Date(System.currentTimeMillis() + Util.getSessionCleanupInterval() * 1000));
	}
	
	private void stopSessionTimer() {
		if(sessionCleanupCommand != null) {
			sessionCleanupCommand.cancel();
		}
	}

	/**
	 * Order matters: the public-application check, the naming context, then listeners, filters and
	 * servlets are set up, and the HTTP handler is registered last, so requests can arrive only
	 * after the application is fully started.
	 */
	private void startWebApplication(WebConApplication app)
				throws NamingException, IOException, DuplicateContextRootException
	{
		checkForPublicApp(app);
		if(log.isDebugEnabled()) {
			log.debug("Register application: " + app.getContextRoot());
		}
		NamingService ns = getNamingService();
		app.setNamingContext(ns.createJavaCompEnv(app));
		if(log.isDebugEnabled()) {
			log.debug("app.setNamingContext called");
		}
		app.startListeners();
		if(log.isDebugEnabled()) {
			log.debug("app.startListeners called");
		}
		// A false return from startFilters is only logged at debug level; startup continues.
		if(!app.startFilters()) {
			if(log.isDebugEnabled()) {
				log.debug("Filters not started");
			}
		}
		app.loadServlets();
		if(log.isDebugEnabled()) {
			log.debug("app.loadServlets called");
		}
		
		HTTPHandler httpHandler = new AppHTTPHandler((EasWebApplication) app);
		registerWebApplication(app, httpHandler);
	}
	
	private void registerWebApplication(WebConApplication app, HTTPHandler httpHandler)
				  throws IOException, DuplicateContextRootException
	{
		if(log.isDebugEnabled()) {
			log.debug("register webapp " + app.getDisplayName());
		}
		// An application with no endpoint names is bound to "DEFAULT_ENDPOINT", and that name is
		// written back so unregisterWebApplication removes the same handler later.
		String[] endpointNames = app.getEndpointNames();
		if(endpointNames.length == 0) {
			endpointNames = new String[] {"DEFAULT_ENDPOINT"};
			app.setEndpointNames(endpointNames);
		}
		for(int i=0; i<endpointNames.length; i++) {
			// A context root already taken on an endpoint makes the HTTP service throw
			// DuplicateContextRootException, which doStart reports.
			getHTTPService().addHTTPHandler(app.getContextRoot(), endpointNames[i], httpHandler);
		}
	}
	private void unregisterWebApplication(WebConApplication app)
				  throws IOException, DuplicateContextRootException
	{
		if(log.isDebugEnabled()) {
			log.debug("unregister webapp " + app.getDisplayName());
		}
		String[] endpointNames = app.getEndpointNames();
		for(int i=0; i<endpointNames.length; i++) {
			getHTTPService().removeHTTPHandler(app.getContextRoot(), endpointNames[i]);
		}
	}
	/**
	 * Concatenates the endpoints of each endpoint name in order; for example two names with two
	 * endpoints each give four entries.
	 */
	Endpoint[] getRegisteredEndpoints(WebConApplication app) {
		String[] endpointNames = app.getEndpointNames();
		ArrayList endpoints = new ArrayList();
		for(int i=0; i<endpointNames.length; i++) {
			Endpoint[] ep = getHTTPService().getEndpoints(endpointNames[i]);
			for(int j=0; j<ep.length; j++) {
				endpoints.add(ep[j]);
			}
		}
		return (Endpoint[]) endpoints.toArray(new Endpoint[0]);
	}
	
	/**
	 * Lazy lookup through the bean context; a failed lookup leaves the field null, so it is
	 * retried on the next call, and serviceRevoked clears it to force a new lookup.
	 */
	private HTTPService getHTTPService()
	{
		if(httpService == null) {
			try {
				BeanContextServices beanContext = (BeanContextServices) getBeanContext();
				Object lookupKey = new Object();
				Class httpServiceClass; {
					try {	
						httpServiceClass = Class.forName("com.obnefen.eas.api.service.HTTPService");
					} catch(ClassNotFoundException ex) {
						throw new NoClassDefFoundError(ex.getMessage());
					}
				}
				httpService = (HTTPService) beanContext.getService(this, lookupKey, httpServiceClass, null, this);				
			} catch(TooManyListenersException ex) {
				log.error("too many listeners", ex);
			}				
			if(httpService == null) {
				log.error("Unable to lookup HTTP service");
			}				
		}
		return httpService;
	}
	
	/**
	 * Returns each cached service to the bean context; fields that were never resolved are
	 * skipped.
	 */
	protected void releaseServices()
	{
		super.releaseServices();
		if(httpService != null) {
			((BeanContextServices)getBeanContext()).releaseService(this, this, httpService);
		}
		if(tcpService != null) {
			((BeanContextServices)getBeanContext()).releaseService(this, this, tcpService);
		}
		if(securityService != null) {
			((BeanContextServices)getBeanContext()).releaseService(this, this, securityService);
		}
	}

	SecurityService getSecurityService()
	{
		// The system container's realm is passed as the selector of the lookup; it is read on
		// every call even when the service is already cached.
		String realmName = getSystemContainer().getSecurityRealm();
		
		if(securityService == null) {
			try {
				BeanContextServices beanContext = (BeanContextServices) getBeanContext();
				Object lookupKey = new Object();
				Class securityServiceClass; {
					try {	
						securityServiceClass = Class.forName("com.obnefen.eas.api.service.SecurityService");
					} catch(ClassNotFoundException ex) {
						throw new NoClassDefFoundError(ex.getMessage());
					}
				}
				securityService = (SecurityService) beanContext.getService(this, lookupKey, securityServiceClass, realmName, this);				
			} catch(TooManyListenersException ex) {
				log.error("Unable to locate security service, realm=" + realmName, ex);
			}				
		}
		return securityService;
	}

	protected void doStop()
		throws KernletStopException
	{
		super.doStop();
		try {
			if(log.isDebugEnabled()) {
				log.debug("Stopping web container " + this);
			}
			// The timer is cancelled before any application is stopped so a cleanup sweep cannot
			// be started on a stopped application.
			stopSessionTimer();
			for(Iterator i = apps.iterator(); i.hasNext();) {
				WebConApplication app = (WebConApplication) i.next();
				app.stop();
				// The static public-application reference is cleared as its application stops.
				if(app == publicApp) {
					publicApp = null;
				}
				if(!app.stopFilters()) {
					if(log.isDebugEnabled()) {
						log.debug("Filters not stopped");
					}
				}
				if(log.isDebugEnabled()) {
					log.debug("Unregister application: " + app.getContextRoot());
				}
				// Applications whose start failed never got HTTP handlers, so only those recorded
				// by doStart are unregistered.
				if(startedApplications != null && startedApplications.contains(app)) {
					unregisterWebApplication(app);
				}
			}				
		} catch(Exception e) {
			log.error("doStop", e);
			throw new KernletStopException(this, e, "Unable to stop WebContainer  " + getName());
		} finally { 
			// The finally block runs even if stopping failed: it discards per-thread request
			// caches and JMX objects and resets the started list.
			RequestResponseCache.destroy();
			try {
				if (managementHelper!=null) managementHelper.unregisterManagementObjects();
			} catch (Exception e) {			
				log.warn("Failed to unregister managed objects", e);
			}
			startedApplications = null;
		}
	}

	/**
	 * Clears whichever cached service matches the revoked class, by Class identity, so the next
	 * getter call performs a fresh lookup.
	 */
	protected void serviceRevoked(Class serviceClass)
	{
		{
			Class httpServiceClass; {
				try {	
					httpServiceClass = Class.forName("com.obnefen.eas.api.service.HTTPService");
				} catch(ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			if(serviceClass == httpServiceClass) {
				httpService = null;
			}
		}
		{
			Class tcpServiceClass; {
				try {	
					tcpServiceClass = Class.forName("com.obnefen.eas.api.service.TCPService");
				} catch(ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			if(serviceClass == tcpServiceClass) {
				tcpService = null;
			}
		}
		{
			Class securityServiceClass; {
				try {	
					securityServiceClass = Class.forName("com.obnefen.eas.api.service.SecurityService");
				} catch(ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				}
			}
			if(serviceClass == securityServiceClass) {
				securityService = null;
			}
		}
		super.serviceRevoked(serviceClass);
	}

	public void addWebApplication(WebApplication app)
			      throws KernletInitException
	{
		try {
			// Any failure, including a ClassCastException for an application that is not a
			// WebConApplication, is wrapped into a KernletInitException.
			WebConApplication webapp = (WebConApplication) app;
			if(log.isDebugEnabled()) {
				log.debug("addWebApplication");
				log.debug("   Context Root: " + app.getContextRoot());
				log.debug("   Repository Dir: " + app.getRepositoryDir());
				log.debug("   URI: " + webapp.getURI());
				log.debug("   Root Dir: " + webapp.getRootDir());
			}
			DirHandleClassLoader cl = (DirHandleClassLoader) webapp.getClassLoader();
			if (cl!=null) {
				// Adds the application's "gen2" directory to its class loader when the application
				// has one.
				cl.addDir(webapp.getApplicationRootDir().createDir("gen2"));
			}
			webapp.setContainer(this);						
			add(webapp);					
			// Normalises the context root: null becomes "", "shop" becomes "/shop", while "" and
			// "/shop" stay as they are.
			if(app.getContextRoot() == null) {
				app.setContextRoot("");
			}
			// Ensure contect root starts with '/' !
			String prefix = app.getContextRoot();
			if (prefix.length() > 0 && prefix.charAt(0) != '/') {
				prefix = "/" + prefix;
				app.setContextRoot(prefix);
			}
			// This container supplies the application's request dispatchers through
			// createRequestDispatcher.
			webapp.setRequestDispatcherFactory(this);
			app.setWebServiceInstaller(new DefaultWebServiceInstaller(webapp));
			webapp.setAttribute("systemContainerName", getSystemContainer().getContainerName());
			webapp.init();
			// The application is added to apps only after init succeeds, so doStart never starts
			// one that failed here.
			apps.add(webapp);
		} catch(Exception ex) {
			throw new KernletInitException(this, ex, "error while initializing web applicaion " + app.getName());
		}
	}
	static Class reflectiveWebContainerClass;
	static {
		Class clz = reflectiveWebContainerClass;
		if (clz == null) {
			try {
				clz = Class.forName("com.obnefen.eas.web.container.ReflectiveWebContainer");
			} catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			reflectiveWebContainerClass = clz;
		}
		log = Category.getInstance(clz.getName());
		JspFactory.setDefaultFactory(new DefaultJspFactory());
	}

	/**
	 * Returns a fresh array of the entries of apps that are WebApplication instances, in insertion
	 * order.
	 */
	public WebApplication[] getWebApplications()
	{
		Iterator i = apps.iterator();
		ArrayList al = new ArrayList();
		while(i.hasNext()) {
			Object o = i.next();
			if(o instanceof WebApplication) {
				al.add(o);
			}
		}
		WebApplication[] result = new WebApplication[al.size()];
		al.toArray(result);
		return result;
	}
	
	/**
	 * Adapter registered with the HTTP service for one application; each request it receives is
	 * routed to handleRequest.
	 */
	class AppHTTPHandler implements HTTPHandler
	{
		EasWebApplication webApplication;
		AppHTTPHandler(EasWebApplication app) {
			webApplication = app;
		}
		
		public void service(HTTPRequest request, HTTPResponse response)
			throws IOException
		{
			handleRequest(request, response, webApplication);
		}

		/**
		 * Reads the current thread's request cache, so it must be called on the thread that is
		 * handling the request.
		 */
		public void beforeWriteResponseHeader() {
			RequestResponseCache cache = RequestResponseCache.get(ReflectiveWebContainer.this);
			HttpServletRequestImpl servletRequest = cache.request;
			HttpServletResponseImpl servletResponse = cache.response;
			webApplication.sessionManager.beforeWriteResponseHeaders(servletRequest, servletResponse);
		}
		public String toString() {
			return ((DefaultWebApplication)webApplication).getDisplayName();
		}
	}

	/**
	 * Returns null when no AppHTTPHandler is registered for the context and endpoint; an
	 * application of another system container is returned wrapped in a ServletContextWrapper, one
	 * of this container directly.
	 */
	public ServletContext getApplicationForContext(String context, String endpoint)
	{
		HTTPHandler handler = getHTTPService().getHTTPHandler(context, endpoint);
		if(handler instanceof AppHTTPHandler) {
			AppHTTPHandler appHandler = (AppHTTPHandler) handler;
			if(this.getSystemContainer() != appHandler.webApplication.container.getSystemContainer()) {
				return new ServletContextWrapper(appHandler.webApplication);
			} else {
				return appHandler.webApplication;
			}
		}
		return null;	
	}
	
	public SystemContainer getSystemContainer()
	{
		return (SystemContainer) getBeanContext();	
	}
	
	public MetaModelFactoryCreateOperations getMetaModelFactoryCreateOperations(MetaModelFactory factory)
	{
		return new WebMetaModelFactory(factory);
	}

	/**
	 * Per-thread set of reusable servlet request, response and invocation objects; one set is
	 * created on a thread's first request and then reused for every later one.
	 */
	static class RequestResponseCache
	{
		private static ThreadLocal tl = new ThreadLocal();
		
		HttpServletRequestImpl request;
		HttpServletResponseImpl response;
		WebInvocationBlock invocationBlock;
		
		static RequestResponseCache get(ReflectiveWebContainer wc) {
			RequestResponseCache cache = (RequestResponseCache) tl.get();
			if(cache == null) {
				cache = new RequestResponseCache();
				cache.request = new HttpServletRequestImpl();
				cache.response = new HttpServletResponseImpl();
				// The invocation block is bound to the container passed to the first get call on
				// this thread.
				cache.invocationBlock = wc.new WebInvocationBlock();				
				tl.set(cache);
			}
			return cache;
		}
		static void destroy() {
			// Replaces the ThreadLocal, so caches created before a stop are never returned again
			// and new ones are built on each thread's next request.
			tl = new ThreadLocal();
		}
	}

	/**
	 * Wraps one servlet call as an InvocationBlock so code using currentInvocationBlock can reach
	 * it while the request runs.
	 */
	class WebInvocationBlock implements InvocationBlock
	{
		HttpServletRequestImpl servletRequest;
		Object instanceKey;
		
		void init(HttpServletRequestImpl request) {
			// The key is reset for each request, so a key is created at most once per request and
			// only when getInstanceKey is called.
			instanceKey = null;
			this.servletRequest = request;
		}
		
		public boolean failed()
		{
			return false;
		}
		
		public void finishedMarshallingReturnValue()
		{
			// Clears the thread's current block first, then tells the transaction manager the
			// per-request component ended, but only when a key was handed out.
			InvocationBlock.currentInvocationBlock.set(null);
			if(this.instanceKey != null) {
				ComponentTransactionManager ctm = componentTransactionManager;
				ctm.componentDestroyed(this.instanceKey);
			}			
		}
		public Object getInstanceKey()
		{
			if(this.instanceKey == null) {
				this.instanceKey = new Object();
			}
			return this.instanceKey;
		}
		public Throwable getSystemException()
		{
			return null;
		}
		public Throwable getUserException()
		{
			return null;
		}
		public Object invoke(Object[] args)
			throws IOException
		{
			// Publishes this block as the thread's current invocation block before the servlet
			// runs.
			InvocationBlock.currentInvocationBlock.set(this);
			servletRequest.service();
			return null;
		}		
	}
	
	/**
	 * Rejects calls after destroy, binds the thread's cached request and response to each other
	 * and to the incoming HTTP objects, runs the servlet, and always resets the cached objects for
	 * the next request on this thread.
	 */
	private void handleRequest(HTTPRequest request, HTTPResponse response, WebConApplication webApplication)
		throws IOException
	{
		checkDestroyed();
		
		RequestResponseCache cache = RequestResponseCache.get(this);
		HttpServletRequestImpl servletRequest = cache.request;
		HttpServletResponseImpl servletResponse = cache.response;
		WebInvocationBlock invocationBlock = cache.invocationBlock;
		
		invocationBlock.init(servletRequest);
		
		servletRequest.setWebApplication(webApplication);
		servletRequest.setHTTPRequest(request);
		servletResponse.setWebApplication(webApplication);
		servletResponse.setHTTPResponse(response);
		servletRequest.setHttpServletResponse(servletResponse);
		servletResponse.setHttpServletRequest(servletRequest);
		
		try {
			invocationBlock.invoke(null);
			// the response headers (cluster cookie) read the request, so it ends before the reset
			servletResponse.closeBuffer();
		} finally {
			// Resetting happens in finally so a failing servlet cannot leave a stale request
			// behind on the thread.
			servletRequest.init();
			servletResponse.init();			
			invocationBlock.finishedMarshallingReturnValue();
		}
		try {
			// roll back any transaction the request left open
			if (getTransactionManager().getTransaction()!=null) {
					getTransactionManager().rollback();
			}
		} catch(SystemException ex) {
			log.error("failed to roll back open transaction", ex);
		}
	}

	public RequestDispatcher createRequestDispatcher(WebApplication webapp,
										WebComponent webcomp,
										ServletMappingResult smr,
										boolean named)
	{
		return new ReflectiveRequestDispatcher((EasWebApplication)webapp, webcomp, smr, named);
	}

	/**
	 * Static, so a single public application is shared by every container instance in the JVM.
	 */
	private static EasWebApplication	publicApp;
	/**
	 * Marks the application as public when its root directory and the PUBLIC_DIR file have the
	 * same canonical path; an application without a root directory is skipped and path errors are
	 * ignored.
	 */
	void checkForPublicApp(WebConApplication app) {
		if(((J2EEModule)app).getRootDir() == null) {
			return;
		}		
		String rootDir = ((J2EEModule)app).getRootDir().toString();
		File publicDir = Util.getFile("PUBLIC_DIR");				
		try {
			if(!publicDir.getCanonicalPath().equals(new File(rootDir).getCanonicalPath())) {
				return;
			}
			publicApp = (EasWebApplication) app;
		} catch(Exception e) {
		}
	}
	EasWebApplication getPublicApp() {
		return publicApp;
	}
	/**
	 * On a planned failover every application using a ClusterSessionManager replicates all
	 * sessions to the first allowed server; per-application failures are collected into one
	 * warning, and any Throwable is logged so event handling never throws.
	 */
	protected void doHandleKernletEvent(KernletEvent e) {
		
		super.doHandleKernletEvent(e);
		
		try {
			
			if(e instanceof PerformPlannedFailOverEvent) {
				
				String[] allowedReplicationServers = ((PerformPlannedFailOverEvent)e).getAllowedReplicationServers();
						
				WebApplication[] webApps = this.getWebApplications();
				boolean noErrors = true;
				
				for(int i = 0; i < webApps.length; i++) {
					
					if(((EasWebApplication)webApps[i]).sessionManager instanceof  ClusterSessionManager){
						
						ClusterSessionManager sessionManager = (ClusterSessionManager)(((EasWebApplication)webApps[i]).sessionManager);
						// TODO Should use the list of allowedReplicationServers when 
						// replicating session.
						boolean result = sessionManager.replicateAllSessionTo(allowedReplicationServers[0]);
						
						if(!result){
							noErrors = false;
						}
					}
				}
				if(!noErrors){
					log.warn("There where errors while replication the session in the web container. Not all session may have been replicated correctly.");
				}
			}
		}
		catch (Throwable t) {
			log.error("Error while handling planned failover in webcontainer: " + this.getName(), t);
		}
	}	
	/**
	 * Stores the EJB module in ejbJars; no other member shown here reads that list.
	 */
	public void addEjbJar(EjbJar ejbJar) {
		ejbJars.add(ejbJar);
	}
}
