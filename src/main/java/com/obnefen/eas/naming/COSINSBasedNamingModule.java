/*
 * Sets up JNDI for the server as a kernlet and builds per-component java:comp naming contexts.
 * doConfigure reads the flags. doInit then fixes the JVM-wide JNDI system properties, may create
 * and export a DefaultNamingManager, opens the InitialContext and registers the inner Service as
 * the NamingService. The properties step must come first, because the no-argument InitialContext
 * reads those properties. When hosting, doStart adds a CosNamingService mapping built on the ORB.
 * Service sends every bind and lookup, plain or coss, to the same external context, and
 * createJavaCompEnv fills a new context from a component's deployment metadata.
 */
package com.obnefen.eas.naming;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.impl.DataSourceBinding;
import com.obnefen.eas.api.container.impl.QueueConnectionFactoryBinding;
import com.obnefen.eas.api.container.impl.TopicConnectionFactoryBinding;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.J2EEComponent;
import com.obnefen.eas.api.metamodel.JavaCompEntriesHolder;
import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.service.OutboundResourceAdapterService;
import com.obnefen.eas.mail.JavaMailSessionConfig;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.ejb.HandleDelegateImpl;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.ejb.spi.HandleDelegate;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionManager;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;

import org.apache.log4j.Category;

public class COSINSBasedNamingModule extends AbstractEASKernlet {

	private static final Category log = Category.getInstance(COSINSBasedNamingModule.class.getName());
	protected Hashtable jndiProperties;
	protected InitialContext externalContext;
	/**
	 * Read and written through double-checked locking in Service.getHandleDelegate; volatile makes
	 * a fully built HandleDelegateImpl visible to other threads once it is assigned.
	 */
	protected volatile HandleDelegate handleDelegate = null;
	protected boolean hostExternalNamingManager = false;
	protected boolean cosBinding;
	/**
	 * Created only in doStart and only when hosting the naming manager; it stays null otherwise.
	 */
	CosNamingService cosMapping = null;
	static long uid = 0;

	{
		// Instance initializer: it runs before any setter, so jndiProperties is never null unless
		// a caller replaces it.
		setRunLevel(4);
		setName("Naming module - using Obnefen Naming System");
		jndiProperties = new Hashtable();
	}

	protected void doConfigure() {
		// Both flags default to false here, so this overwrites any value set earlier through
		// setHostExternalNamingManager.
		hostExternalNamingManager = preferences.getBoolean("hostExternalNamingManager", false);
		cosBinding = preferences.getBoolean("cosBinding", false);
	}

	public NamingService getNamingService() {
		return super.getNamingService();
	}

	/**
	 * Set the JNDI properties. A copy of the given table is stored.
	 *
	 * @param jndiProperties A Hashtable of JNDI properties.
	 */
	public void setJndiProperties(Hashtable jndiProperties) {
		// Hashtable.clone is shallow: later changes to the caller's table do not reach this one,
		// but the keys and values are shared; a null argument throws NullPointerException.
		this.jndiProperties = (Hashtable)jndiProperties.clone();
	}

	/**
	 * Indicate whether this container should host the external naming manager. Has default value false.
	 * @param flag Feed true in order to force the container to host the external naming manager.
	 */
	public void setHostExternalNamingManager(boolean flag) {
		hostExternalNamingManager=flag;
	}

	/**
	 * Changes JVM-wide system properties, so it affects every InitialContext later created with no
	 * explicit environment, not only this module's.
	 */
	protected void checkProperties() {
		Properties sysProperties = System.getProperties();
		if(log.isDebugEnabled()) {
			log.debug("INITIAL_CONTEXT_FACTORY="+System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		}
		// The default factory is installed only when none is configured; an existing setting is
		// kept.
		if( !sysProperties.containsKey(Context.INITIAL_CONTEXT_FACTORY) ) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.obnefen.eas.naming.DefaultInitialContextFactory");
		}
		// Hosting overrides any configured provider URL; otherwise the default URL from Util is
		// used only when none is set.
		if( hostExternalNamingManager ) {
			System.setProperty( Context.PROVIDER_URL, "eas://internal" );
		}
		else if( !sysProperties.containsKey(Context.PROVIDER_URL) ) {
			System.setProperty( Context.PROVIDER_URL, Util.getNamingServiceProviderURL() );
		}
		// Always overwritten, replacing any URL package prefixes already set.
		System.setProperty( Context.URL_PKG_PREFIXES, "com.obnefen.eas.naming.protocol" );
	}

	/**
	 * Static, so the instance is shared by every module in the JVM; assigned only in doInit and
	 * only when hosting.
	 */
	static DefaultNamingManager serverNamingManager = null;

	protected void doInit() throws KernletInitException {

		// Must precede new InitialContext below, which picks up the factory and provider URL from
		// the system properties set here.
		checkProperties();

		if(this.hostExternalNamingManager) {
			try {
				serverNamingManager = new DefaultNamingManager();
			} catch (NamingException ex) {
				throw new KernletInitException(this, ex, "cannot create naming manager");
			}
		}

		try {
			this.externalContext = new InitialContext();
		}
		catch (Exception ex) {
			if(log.isDebugEnabled()) log.debug("Failed to create (external) InitialContext", ex);
			throw new KernletInitException(this, ex, "Failed to create InitialContext "+ex);
		}
		if( hostExternalNamingManager ) {
			try {
				// Exporting makes the manager able to receive remote calls before it is bound
				// under the naming service name; an export failure stops init before the bind.
				PortableRemoteObject.exportObject(serverNamingManager);
				Util.jndiBind(externalContext, Util.getNamingServiceJNDIName(), serverNamingManager);
			}
			catch (RemoteException e) {
				throw new KernletInitException(this, e, "cannot export naming manager");
			}
			catch (NamingException e) {
				throw new KernletInitException(this, e, "cannot bind naming manager");
			}
		}
		// Assumes the enclosing bean context supports services; otherwise the cast throws
		// ClassCastException.
		BeanContextServices bcs = (BeanContextServices) getBeanContext();

		// Consumers requesting NamingService reach this single Service instance through its
		// getService method.
		bcs.addService(NamingService.class, new Service());
		if(log.isDebugEnabled()) log.debug("init(): did bind NamingService : FINISH");
	}

	/**
	 * Builds an independent context from explicit properties, so it ignores the system properties
	 * set in checkProperties; each call returns a fresh context.
	 */
	protected Context createJavaCompContext()
	throws NamingException
	{
		// A separate context for the java:comp entries, served by JavaCompContextFactory.
		Properties properties = new Properties();
		properties.setProperty(Context.PROVIDER_URL, "eas://javaCompNamingManager");
		properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.obnefen.eas.naming.JavaCompContextFactory");
		properties.setProperty(Context.URL_PKG_PREFIXES, "com.obnefen.eas.naming");
		return new InitialContext(properties);
	}

	public void doStart() {
		if(this.hostExternalNamingManager) {
			cosMapping = new CosNamingService(getOrbService().getOrb(), getNamingService());
		}
	}

	/**
	 * Bean-context service provider for NamingService. Its coss and plain variants of bind,
	 * rebind, unbind and lookup all act on the same externalContext, which must already be set by
	 * doInit.
	 */
	class Service implements NamingService, BeanContextServiceProvider {

		public Context getCossInitialContext() {
			return externalContext;
		}
		
		public Context getInitialContext() {
			return externalContext;
		}

		public void bind(String name, Object value)
		throws NamingException
		{
			Util.jndiBind(externalContext, name, value);
		}

		public void cossBind(String name, Object value)
		throws NamingException
		{
			Util.jndiBind(externalContext, name, value);
		}

		public void rebind(String name, Object value)
		throws NamingException
		{
			Util.jndiRebind(externalContext, name, value);
		}

		public void cossRebind(String name, Object value)
		throws NamingException
		{
			Util.jndiRebind(externalContext, name, value);
		}

		public void unbind(String name)
		throws NamingException
		{
			externalContext.unbind(name);
		}

		public void cossUnbind(String name)
		throws NamingException
		{
			externalContext.unbind(name);
		}

		public Object lookup(String name)
		throws NamingException
		{
			return externalContext.lookup( name );
		}

		public Object cossLookup(String name)
		throws NamingException
		{
			return externalContext.lookup( name );
		}

		/**
		 * Escapes every dot character in the given name with a backslash.
		 */
		protected String convertToCosINSName(String name) {
			StringBuffer sb = new StringBuffer();
			char [] arr = name.toCharArray();
			for(int n=0;n<arr.length;n++) {
				if(arr[n]=='.')
					sb.append('\\');
				sb.append(arr[n]);
			}
			return sb.toString();
		}

		/**
		 * This method creates a sub-context of the Java J2EE component environment naming context
		 * found at java:comp/env. The contents of the subcontext is derived from the node given as a parameter.
		 *
		 * @return context	See description
		 * @param comp Containing metadata from the module descriptor
		 */
		public Context createJavaCompEnv(JavaCompEntriesHolder comp)
		throws NamingException
		{
			// A new context per call, so each component gets its own java:comp namespace; the env
			// subcontext must exist before names under the prefix are bound.
			Context result = createJavaCompContext();

			Util.jndiCreateContext(result, "/java:comp/env");
			String prefix = "/java:comp/env/";

			if(log.isDebugEnabled()) log.debug("createJavaCompEnv: "+comp.getName());

			// Add the <env-entry> entries to the EJB Component Context
			// java:comp/env/
			EnvironmentEntry [] enventries = comp.getEnvironmentEntries();
			for(int n=0;n<enventries.length;n++) {
				EnvironmentEntry entry = enventries[n];
				if(log.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("EnvEntry:");
					sb.append("\n  name="+entry.getName());
					sb.append("\n  type="+entry.getType());
					sb.append("\n  value="+entry.getValueAsObject());
					sb.append("\n  prefix="+prefix);
					sb.append("\n  context="+result);
					log.debug(sb.toString());
				}
				
				/*
				 * Check whether this entry is declared as system propery binding.
				 * If so, bind it with the system properties value
				 */ 
				String propertyBinding = entry.getPropertyBinding();
				// The system property value replaces the deployment value on the entry object
				// itself, so the change stays on the metadata; if the property is unset, null is
				// what gets set.
				if (propertyBinding != null) {
					String propertyValue = System.getProperty(propertyBinding);
					if(log.isDebugEnabled()) log.debug("env-entry "+entry.getName() + " bound to value of property "+ propertyBinding+" = " + propertyValue);
					entry.setValue(propertyValue);
				}

				Util.jndiBind(result, prefix+entry.getName(), entry.getValueAsObject());
			}

			// Add the <resource-ref> entries to the EJB Component Context
			// java:comp/env/
			ResourceReference [] resentries = comp.getResourceReferences();
			for(int n=0;n<resentries.length;n++) {
				ResourceReference entry = resentries[n];
				if(log.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("ResourceReference:");
					sb.append("\n  name="+entry.getName());
					sb.append("\n  type="+entry.getType());
					sb.append("\n  link="+entry.getJndiName());
					log.debug(sb.toString());
				}

				// The branches are tried in order and the first match wins: connector factory,
				// URL, mail without a JNDI name, JMS, JDBC, JAXR registry, then a plain link to
				// the global name.
				Object eis = createConnectionFactory(comp, entry);
				if( eis != null ) {
					if(log.isDebugEnabled()) log.debug("createJavaCompEnv(): eis="+eis);
					Util.jndiBind(result, prefix+entry.getName(), eis);
				}
				else if ( entry.isURLResource()  ) {
					try {
						String s = entry.getJndiName();
						URL   url = new URL( s );
						Util.jndiBind(result, prefix+entry.getName(), url);
					}
					catch (MalformedURLException e) {
						// A malformed URL aborts the whole context build with a naming exception.
						throw new InvalidNameException("Unable to convert "+entry.getJndiName()+" into an URL : "+e.getMessage());
					}
				}
				else if ( entry.isMailResource() && entry.getJndiName() == null ) {
					MailResourceConf mailConf = entry.getMailResourceConf();
					JavaMailSessionConfig mailSessionConfig = new JavaMailSessionConfig( mailConf.getName(), mailConf.getMailFrom(), mailConf.getMailHost() );
					Util.jndiBind(result, prefix+entry.getName(), mailSessionConfig );
				}
				else if ( entry.isJMSResource() ) {
					boolean containerAuth = entry.getAuthorization() == ResourceReference.AUTHORIZATION_CONTAINER;
					
					TransactionManager resource_tm = null;
					// JMS bindings get the transaction manager only for EJB components and web
					// applications; other components get null.
					if ((comp instanceof EjbComponent) || (comp instanceof WebApplication)) {
						resource_tm = getTransactionManager();
					}
					
					String type = entry.getType();
					// Only this exact type string gives a topic binding; any other JMS type is
					// bound as a queue connection factory.
					if ("javax.jms.TopicConnectionFactory".equals(type)) {
						Util.jndiBind(result, prefix+entry.getName(), new TopicConnectionFactoryBinding(entry.getJndiName(), resource_tm, entry.getUsername(), entry.getPassword(), containerAuth));
					} else {
						Util.jndiBind(result, prefix+entry.getName(), new QueueConnectionFactoryBinding(entry.getJndiName(), resource_tm, entry.getUsername(), entry.getPassword(), containerAuth));
					}
				}
				else if ( entry.isJDBCResource() ) {
					if(log.isDebugEnabled()) log.debug("createJavaCompEnv: name="+entry.getName()+", jndiname="+entry.getJndiName());
					boolean containerAuth = entry.getAuthorization() == ResourceReference.AUTHORIZATION_CONTAINER;
					
					TransactionManager resource_tm = null;
					// JDBC bindings use EjbComponent or WebComponent to decide on the transaction
					// manager; other components get null.
					if ((comp instanceof EjbComponent) || (comp instanceof WebComponent)) {
						resource_tm = getTransactionManager();
					}
					
					Util.jndiBind(result, prefix+entry.getName(), new DataSourceBinding(entry.getJndiName(), resource_tm, entry.getUsername(), entry.getPassword(), containerAuth));
				}
				else if ( "javax.xml.registry.ConnectionFactory".equals(entry.getType()) ) {
					try
					{
						// If JAXR creation fails, the stack trace is printed and the name stays
						// unbound, and the loop goes on with the next reference.
						Object objectToBind = ConnectionFactory.newInstance();
						Util.jndiBind(result, prefix+entry.getName(), objectToBind);
					} catch (JAXRException e)
					{
						e.printStackTrace();
					}
				}
				else {
					// The LinkRef holds only the global JNDI name; it is resolved when the
					// component looks up the name, not now.
					Util.jndiBind(result, prefix+entry.getName(), new LinkRef(entry.getJndiName()));
				}
			}

			// Add the <ejb-ref> entries to the EJB Component Context
			// java:comp/env/
			EjbReference [] ejbrefs = comp.getEjbReferences();
			for(int n=0;n<ejbrefs.length;n++) {
				EjbReference ejbref = ejbrefs[n];
				if(log.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("EjbReference:");
					sb.append("\n  name='"+ejbref.getName()+"'");
					sb.append("\n  link="+ejbref.getEjbLinkName());
					sb.append("\n  jndiName='"+ejbref.getJndiName()+"'");
					sb.append("\n  home="+ejbref.getHomeName());
					sb.append("\n  remote="+ejbref.getRemoteName());
					log.debug(sb.toString());
				}
				// Local references need an ejb-link; without one an error is logged and the name
				// is skipped rather than failing the build.
				if( ejbref.isLocal() ) {
					EjbComponent linkEjb = ejbref.getEjbLinkValue();
					if( linkEjb == null ) {
						log.error("ejb-local-ref: "+ejbref.getName()+" has no ejb-link. Cannot bind.");
					}
					else {
						Util.jndiBind(result, prefix+ejbref.getName(), new LinkRef(linkEjb.getLocalHomeJndiName()));
					}
				}
				else {
					String jndiName = ejbref.getJndiName();
					// For remote references an explicit jndi-name wins; a null or empty one falls
					// back to the linked bean's home JNDI name.
					if (jndiName == null || jndiName.equals("")) {
						EjbComponent linkEjb = ejbref.getEjbLinkValue();
						if( linkEjb == null ) {
							log.error("ejb-ref: "+ejbref.getName()+" has neither jndi-name nor ejb-link. Cannot bind.");
						}
						else {
							Util.jndiBind(result, prefix+ejbref.getName(), new LinkRef(linkEjb.getHomeJndiName()));
						}
					} else {
						Util.jndiBind(result, prefix+ejbref.getName(), new LinkRef(ejbref.getJndiName()));
					}
				}
			}

			// Add the <service-ref> entries to the EJB Component Context
			// java:comp/env/
			WebServiceReference[] webServiceRefs = comp.getWebServiceReferences();
			for (int n = 0; n < webServiceRefs.length; n++)
			{
				WebServiceReference webServiceRef = webServiceRefs[n];
				if (log.isDebugEnabled())
				{
					StringBuffer sb = new StringBuffer();
					sb.append("WebServiceReference:");
					sb.append("\n  service-ref-name='"+webServiceRef.getName()+"'");
					sb.append("\n  service-interface='"+webServiceRef.getServiceInterface()+"'");
					log.debug(sb.toString());
				}
				
				String jndiName = webServiceRef.getName();
				// Service references are bound under their own ref name; a null or empty name is
				// skipped.
				if (jndiName != null && jndiName.length() != 0) {
					Object objectToBind = webServiceRef.getServiceReferenceValue();
					Util.jndiBind(result, prefix+jndiName, objectToBind);
				}
			}
			
			// Add the HandleDelegate to the Java Component Context
			// java:comp/
			if (log.isDebugEnabled()) log.debug("Binding HandleDelegate --> /java:comp/HandleDelegate");
			// The HandleDelegate is created on first use and then shared by every component
			// context.
			Util.jndiBind(result, "/java:comp/HandleDelegate", getHandleDelegate());
			
			// Add the ORB to the Java Component Context
			// java:comp/
			if (log.isDebugEnabled()) log.debug("Binding ORB --> /java:comp/ORB");
			Util.jndiBind(result, "/java:comp/ORB", getOrbService().getOrb());

			// Add the UserTransaction to the Java Component Context
			// java:comp/
			if (! (comp instanceof com.obnefen.eas.api.metamodel.EjbComponent)) {
				if (log.isDebugEnabled()) log.debug("Binding UserTransaction --> /java:comp/UserTransaction");
				Util.jndiBind(result, "/java:comp/UserTransaction", getUserTransaction(false));
			}

			return result;
		}
		
		/**
		 * Double-checked locking on the Service instance: the unsynchronized first check avoids
		 * locking once the delegate exists, and the second check stops two threads that both saw
		 * null from creating two delegates.
		 */
		HandleDelegate getHandleDelegate() {
			if (handleDelegate == null) {
				synchronized (this) {
					if (handleDelegate == null) {
						handleDelegate = new HandleDelegateImpl(getOrbService().getOrb());
					}
				}
			}
			return handleDelegate; 
		}
		
		/**
		 * Only EJB components and WebConApplications can get a factory; any other holder returns
		 * null. A null result makes createJavaCompEnv try its other resource branches. A
		 * ResourceException becomes a NamingException that aborts the build.
		 */
		protected Object createConnectionFactory(JavaCompEntriesHolder comp, ResourceReference ref) throws NamingException {
			// only EJB components and web applications get connection factories
			BeanContextServices container = null;

			if ((comp instanceof EjbComponent) || (comp instanceof WebConApplication)) {
				String connectorPoolServiceSelector = ref.getJndiName();
				if( container == null ) {
					if (comp instanceof EjbComponent) {
						J2EEComponent j2eeComponent = (J2EEComponent)comp;
						container = j2eeComponent.getJ2EEContainer();
					} else {
						WebConApplication wac = (WebConApplication)comp;
						container = wac.getContainer();
					}
				}
				// The adapter service is asked for on the container's parent context, with the
				// reference's JNDI name used as the service selector.
				BeanContextServices systemContainer = (BeanContextServices)container.getBeanContext();
				// A fresh requestor object, so getService and releaseService below pair on the
				// same identity.
				Object beanContextRequestor = new Object();

				try {
					OutboundResourceAdapterService connectorPoolService = (OutboundResourceAdapterService)
					systemContainer.getService( container, beanContextRequestor, OutboundResourceAdapterService.class, connectorPoolServiceSelector, new BeanContextServiceRevokedListener() {
						public void serviceRevoked(BeanContextServiceRevokedEvent e) {
						}
					});

					// Returning inside the try still runs the finally block, so a null service is
					// passed to releaseService.
					if( connectorPoolService == null ) return null;
					if(log.isDebugEnabled()) log.debug("createConnectionFactory: connectorPoolService="+connectorPoolService);
					try {
						Object result = connectorPoolService.createConnectionFactory( ref );
						if(log.isDebugEnabled()) log.debug("createConnectionFactory() result="+result);
						return result;
					}
					catch (ResourceException e) {
						String msg =
							"Failed to create resource connection factory; " +
							"<component-name=" +comp.getName() + ", " +
							"resource-ref-nam=" + ref.getName() + ">, " +
							"exception <" +
								"type=" + e.getClass().getName() + ", " +
								"msg=" + e.getMessage();
						log.warn(msg, e);
						throw new NamingException(msg);
					}
					finally {
						// Runs after the factory is created or the NamingException is thrown, so
						// the service is released on both paths while the created factory is still
						// returned.
						systemContainer.releaseService( container, beanContextRequestor, connectorPoolService );
					}
				}
				catch (TooManyListenersException e) {
					// Failing to register the revoke listener is logged and treated like a missing
					// service, so the caller falls back to the other branches.
					log.error("Unable to get ConnectorPoolService due to TooManyListenersException", e);
					return null;
				}
			}
			else {
				return null;
			}
		}

		/**
		* Return an empty iterator since there are no service selectors.
		*/
		public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
		{
			return new ArrayList().iterator();
		}

		/**
		* Return the service itself.
		*/
		public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
			// The selector and requestor are ignored; every request gets this same Service.
			return this;
		}

		/**
		* Do nothing.
		*/
		public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
		}

	}

}
