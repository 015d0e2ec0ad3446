/*
 * Runs the EJB components of one container. On start it installs the container's EJB jars through
 * an EjbJarInstaller, keeping components by name and meta-objects by EjbID, and it makes the IDs
 * and the remote and local stubs that clients use to reach them. Every call becomes a
 * MOPEjbInvocationBlock: an IIOP or web-service request through createInvocationBlock, a local
 * stub call, a timer expiry, or a container callback. The block finds the component's operation
 * and meta-object from the ID and selector, and the meta-object handles the call under the
 * component's java:comp context. Services come lazily from the container's bean context and are
 * dropped when revoked. The container must add the MOP to its bean context before init, then call
 * start, stop and destroy in that order.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.cmp.BatchUpdateManager;
import com.obnefen.eas.api.comm.DefaultInvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectAdapter;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.comm.WebServiceInvocationBlock;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.service.ComponentTransactionManager;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.api.service.EjbTimerServiceListener;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingRequest;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.comm.rmi.POAObjectAdapter;
import com.obnefen.eas.ejb.api.CMPCache;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.HomeMetaObject;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.MOP;
import com.obnefen.eas.ejb.api.MetaObject;
import com.obnefen.eas.ejb.api.MetaObjectFactory;
import com.obnefen.eas.ejb.container.ReflectiveEjbContainer;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbTimeoutOperation;
import com.obnefen.eas.ejb.metamodel.MOPSecurityRole;
import com.obnefen.eas.ejb.mop.tx.ContainerManagedTxController;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.eas.security.SecurityContext;
import com.obnefen.util.MethodUtil;
import com.obnefen.util.TimerMap;
import com.obnefen.util.stub.MethodRef;
import com.obnefen.util.stub.StubClass;
import com.obnefen.util.stub.StubHandler;
import com.obnefen.util.stub.StubInitializer;

import java.beans.beancontext.BeanContextChildSupport;
import java.beans.beancontext.BeanContextServiceRevokedEvent;
import java.beans.beancontext.BeanContextServices;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.ejb.EJBException;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionContext;
import javax.ejb.Timer;
import javax.naming.Context;
import javax.security.auth.Subject;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.xml.rpc.handler.MessageContext;

import org.apache.log4j.Category;

/**
 * The meta-object protocol of an EJB container. It holds the container's components with their
 * home and instance meta-objects, turns incoming remote, local, message and timer calls into
 * invocation blocks, and makes the remote and local stubs of the components.
 * <p>
 * It is a child of its container's bean context and takes its services from there.
 */
public class DefaultMOP extends BeanContextChildSupport
    implements MOP, InvocationBlockFactory, EjbTimerServiceListener
{
    private static final Category log = Category.getInstance(DefaultMOP.class);

    /**
     * The owning container: it supplies the container name, the class loader and the system
     * container, and it is where the object adapter is added.
     */
    ReflectiveEjbContainer ejbContainer;
    /**
     * Jars in the order they were added; getDeployedAppNames and the class loader's search follow
     * that order.
     */
    List ejbJars = new ArrayList();
    /**
     * Made by getClassLoader once the container's loader is known, then kept.
     */
    private ClassLoader classLoader;
    /**
     * Keeps entity meta-objects, local stubs, CMP caches and batch managers per transaction, and
     * supplies the Required strategy.
     */
    ContainerManagedTxController txController;
    /**
     * Made in init; its clusterHash goes into every EjbID this MOP creates.
     */
    ClusterManager clusterManager;

    /** Components by qualified name. */
    protected Map componentMap = Collections.synchronizedMap(new HashMap());
    /**
     * Replaceable through setMetaObjectFactory; used to create instance meta-objects on demand.
     */
    protected MetaObjectFactory metaObjectFactory = new DefaultMetaObjectFactory();
    /**
     * Home meta-objects by home EjbID, looked up on each home call.
     */
    protected Map homeMetaObjects = Collections.synchronizedMap(new HashMap());
    /**
     * Instance meta-objects of sessions and message beans by EjbID; entity meta-objects live in
     * txController instead.
     */
    protected Map sessionMetaObjects = Collections.synchronizedMap(new HashMap());
    /**
     * Present from start until stop, which uses it to uninstall and then clears it.
     */
    protected EjbJarInstaller installer;
    /**
     * Created for the first remote stub and discarded by destroy.
     */
    protected ObjectAdapter objectAdapter;

    /** Local stub classes by local or local home interface. */
    protected Map localStubClasses = new HashMap();
    /**
     * One handler shared by every generated local stub class; it sends each call to invokeLocal.
     */
    protected StubHandler localStubHandler = new LocalStubHandler();

    /**
     * Next session instance number, read and advanced under the MOP's lock.
     */
    private long nextSessionId = 0;

    /**
     * Each shared context is made at most once, under the MOP's lock, and then handed to every
     * caller.
     */
    protected SessionContext sharedSessionContext;
    protected EntityContext sharedEntityContext;
    protected MessageDrivenContext sharedMessageDrivenContext;

    /**
     * Services cached from the bean context; serviceRevoked clears each one so its getter asks
     * again.
     */
    protected NamingService namingService;
    protected ComponentTransactionManager componentTransactionManager;
    protected J2EEManagementService j2eeManagementService;
    protected SecurityService securityService;
    protected EjbTimerService ejbTimerService;

    public DefaultMOP(ReflectiveEjbContainer ejbContainer)
    {
        this.ejbContainer = ejbContainer;
        // Made together with the MOP, so it exists before init runs.
        this.txController = new ContainerManagedTxController(this);
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle, driven by the container
    // ---------------------------------------------------------------------------------------

    /**
     * Called when the MOP has joined the container's bean context.
     */
    public void init() throws Exception
    {
        // getService goes through the bean context, so the MOP must already be a child of the
        // container's context. The container's doInit adds it before calling init.
        clusterManager = new ClusterManager((ServerBus) getService(ServerBus.class, null), this);
        clusterManager.init();
    }

    /**
     * Installs the EJB jars added so far: operations, meta-objects, stubs, java:comp, tables, JNDI
     * bindings and message-driven registrations.
     */
    public void start() throws Exception
    {
        // Each start gets a fresh installer, and stop uses that same one to undo the install.
        installer = new EjbJarInstaller(this);
        installer.install();
        // postInstall runs only after install has handled every jar, and the cluster manager
        // starts only after both.
        installer.postInstall();
        // publishes the clustered homes the installer registered
        clusterManager.start();

        // Installation errors are logged, not thrown, so start returns normally even when some
        // jars failed.
        if (installer.getErrorCount() > 0)
            log.error("Errors installing EJB jars in container " + getContainerName() + ": " + installer.getErrorMessages());
    }

    public void stop() throws Exception
    {
        // Null when start never ran or stop already ran, so stop can be called again.
        if (installer != null)
        {
            installer.uninstall();
            if (installer.getErrorCount() > 0)
                log.warn("Errors uninstalling EJB jars in container " + getContainerName() + ": " + installer.getErrorMessages());
            installer = null;
        }
        // The lookup may fetch the timer service first; when none is available, nothing is
        // removed.
        if (getEjbTimerService() != null)
            getEjbTimerService().removeEjbTimerServiceListener(this);
        clusterManager.stop();
    }

    public void destroy()
    {
        // Null when no remote stub was ever made, so components with only local views have nothing
        // to shut down.
        if (objectAdapter != null)
        {
            objectAdapter.shutdown();
            // Removed from the container it was added to in getObjectAdapter; clearing the field
            // lets a later call build a new adapter.
            ejbContainer.remove(objectAdapter);
            objectAdapter = null;
        }
        clusterManager.destroy();
    }

    // ---------------------------------------------------------------------------------------
    // Services of the bean context
    // ---------------------------------------------------------------------------------------

    protected Object getService(Class serviceClass, Object selector)
    {
        // The MOP passes itself as child, requestor and revocation listener, so revoked services
        // reach serviceRevoked.
        BeanContextServices services = (BeanContextServices) getBeanContext();
        try
        {
            return services.getService(this, this, serviceClass, selector, this);
        }
        catch (TooManyListenersException ex)
        {
            // A listener conflict is logged, and the caller receives null.
            log.error("Unable to discover " + serviceClass.getName(), ex);
            return null;
        }
    }

    public void serviceRevoked(BeanContextServiceRevokedEvent bcsre)
    {
        // Only these five cached services are cleared; the ORB service and the server bus are
        // fetched without caching.
        Class c = bcsre.getServiceClass();
        if (c == NamingService.class) namingService = null;
        if (c == ComponentTransactionManager.class) componentTransactionManager = null;
        if (c == J2EEManagementService.class) j2eeManagementService = null;
        if (c == SecurityService.class) securityService = null;
        if (c == EjbTimerService.class) ejbTimerService = null;
    }

    NamingService getNamingService()
    {
        // Fetched on first use; if the context has none, the field stays null and the next call
        // asks again.
        if (namingService == null)
            namingService = (NamingService) getService(NamingService.class, null);
        return namingService;
    }

    public ComponentTransactionManager getComponentTransactionManager()
    {
        if (componentTransactionManager == null)
            componentTransactionManager = (ComponentTransactionManager) getService(ComponentTransactionManager.class, null);
        return componentTransactionManager;
    }

    public J2EEManagementService getJ2EEManagementService()
    {
        if (j2eeManagementService == null)
            j2eeManagementService = (J2EEManagementService) getService(J2EEManagementService.class, null);
        return j2eeManagementService;
    }

    /**
     * The security service of the system container's realm.
     */
    public SecurityService getSecurityService()
    {
        // The system container's realm is the selector and chooses the security service for that
        // realm.
        if (securityService == null)
            securityService = (SecurityService) getService(SecurityService.class,
                ejbContainer.getSystemContainer().getSecurityRealm());
        return securityService;
    }

    public EjbTimerService getEjbTimerService()
    {
        if (ejbTimerService == null)
            ejbTimerService = (EjbTimerService) getService(EjbTimerService.class, null);
        return ejbTimerService;
    }

    /**
     * The inbound messaging provider of the named resource adapter for the messaging type, or null.
     */
    InboundMessagingProvider getMessagingProvider(String resourceAdapterName, Class messagingType)
    {
        // The request carries the adapter name and the messaging type as the service selector.
        // Nothing is cached, so each call asks the context again.
        InboundMessagingRequest request = new InboundMessagingRequest();
        request.setResourceAdapterName(resourceAdapterName);
        request.setMessagingType(messagingType);
        return (InboundMessagingProvider) getService(InboundMessagingProvider.class, request);
    }

    /**
     * The IIOP object adapter is made on the first remote stub, so components with only local
     * views need no ORB.
     */
    protected synchronized ObjectAdapter getObjectAdapter()
    {
        // The method is synchronized, so concurrent first stubs share one adapter.
        if (objectAdapter == null)
        {
            // The ORB service is fetched only when an adapter is built.
            OrbService orbService = (OrbService) getService(OrbService.class, null);
            POAObjectAdapter oa = new POAObjectAdapter(orbService.getOrb(), getContainerName(),
                ejbContainer.getSystemContainer().getSecurityRealm());
            // The adapter asks this MOP for the invocation blocks of the calls it receives.
            oa.setInvocationBlockFactory(this);
            // Added to the container before the field is set; destroy removes it again.
            ejbContainer.add(oa);
            objectAdapter = oa;
        }
        return objectAdapter;
    }

    // ---------------------------------------------------------------------------------------
    // MOP
    // ---------------------------------------------------------------------------------------

    public void setMetaObjectFactory(MetaObjectFactory factory)
    {
        this.metaObjectFactory = factory;
    }

    public MetaObjectFactory getMetaObjectFactory()
    {
        return metaObjectFactory;
    }

    /**
     * The jar is installed when the container starts.
     */
    public void addEjbJar(EjbJar ejbJar)
    {
        ejbJars.add(ejbJar);
    }

    Map getComponentMap()
    {
        return componentMap;
    }

    public MOPEjbComponent lookupEjbComponent(String componentName)
    {
        // Null when no component of that name is deployed here; decodeEjbID relies on this to
        // leave an ID without a component.
        return (MOPEjbComponent) componentMap.get(componentName);
    }

    public MOPEjbComponent[] getEjbComponents()
    {
        // Iterating the values of a synchronized map needs the map's own lock, held here while the
        // array is filled.
        synchronized (componentMap)
        {
            return (MOPEjbComponent[]) componentMap.values().toArray(new MOPEjbComponent[componentMap.size()]);
        }
    }

    public String getContainerName()
    {
        return ejbContainer.getContainerName();
    }

    public TimerMap getTimer()
    {
        return TimerMap.sharedTimer();
    }

    public synchronized SessionContext getSharedSessionContext()
    {
        if (sharedSessionContext == null)
            sharedSessionContext = new DefaultSessionContext(this);
        return sharedSessionContext;
    }

    public synchronized EntityContext getSharedEntityContext()
    {
        if (sharedEntityContext == null)
            sharedEntityContext = new DefaultEntityContext(this);
        return sharedEntityContext;
    }

    public synchronized MessageDrivenContext getSharedMessageDrivenContext()
    {
        if (sharedMessageDrivenContext == null)
            sharedMessageDrivenContext = new DefaultMessageDrivenContext(this);
        return sharedMessageDrivenContext;
    }

    // ---------------------------------------------------------------------------------------
    // IDs and meta-objects
    // ---------------------------------------------------------------------------------------

    int getClusterHash()
    {
        // 0 before init has made the cluster manager, so IDs made then carry hash 0.
        return clusterManager == null ? 0 : clusterManager.clusterHash;
    }

    public EjbID createHomeID(MOPEjbComponent mopEjbComponent)
    {
        // A home ID carries only the component and the cluster hash, with no instance number.
        return new DefaultEjbID(mopEjbComponent, getClusterHash());
    }

    public EjbID createSessionInstanceID(MOPEjbComponent mopEjbComponent)
    {
        long id;
        // One counter serves all session components and starts at 0, so no two session IDs made by
        // this MOP share a number.
        synchronized (this)
        {
            id = nextSessionId++;
        }
        return new DefaultEjbID(mopEjbComponent, id, getClusterHash());
    }

    public EjbID createEntityInstanceID(MOPEjbComponent mopEjbComponent, Object primaryKey)
    {
        // The primary key is the instance identity, so the same key in the same component gives
        // IDs built from the same values.
        return new DefaultEjbID(mopEjbComponent, primaryKey, getClusterHash());
    }

    /**
     * The ID of an incoming call, with its component attached. An ID whose component is not
     * deployed here keeps no component, and the call fails with a no-such-object exception.
     */
    DefaultEjbID decodeEjbID(ObjectID id)
    {
        DefaultEjbID ejbid;
        // IDs made by this MOP are used as they are; any other ObjectID is decoded from its bytes.
        if (id instanceof DefaultEjbID)
        {
            ejbid = (DefaultEjbID) id;
        }
        else
        {
            try
            {
                // The MOP's class loader lets the decoded ID find primary key classes from the
                // jars.
                ejbid = DefaultEjbID.fromByteArray(id.toByteArray(), getClassLoader());
            }
            catch (Exception ex)
            {
                // Any decoding failure becomes IllegalArgumentException, which carries only the
                // exception's text.
                throw new IllegalArgumentException("Cannot decode EJB id: " + ex);
            }
        }
        // The component is attached to the ID object itself, so later decodes of the same object
        // skip the lookup.
        if (ejbid.getEjbComponent() == null)
        {
            MOPEjbComponent comp = lookupEjbComponent(ejbid.getComponentName());
            if (comp != null)
                ejbid.setEjbComponent(comp);
        }
        return ejbid;
    }

    public void registerHomeMetaObject(EjbID ejbID, HomeMetaObject ejbMetaObject)
    {
        // Keys compare by EjbID equality; a second put for an equal ID replaces the first.
        homeMetaObjects.put(ejbID, ejbMetaObject);
    }

    public void registerSessionInstanceMetaObject(EjbID ejbID, MetaObject ejbMetaObject)
    {
        sessionMetaObjects.put(ejbID, ejbMetaObject);
    }

    public void registerEntityInstanceMetaObject(EjbID ejbID, InstanceMetaObject ejbMetaObject, Transaction tx)
    {
        // Entity meta-objects are registered per transaction, so one entity ID may have a
        // meta-object in each transaction.
        txController.registerMetaObject(ejbID, ejbMetaObject, tx);
    }

    public void unregisterSessionInstanceMetaObject(EjbID ejbID)
    {
        sessionMetaObjects.remove(ejbID);
    }

    public void unregisterEntityInstanceMetaObject(EjbID ejbID, Transaction tx)
    {
        txController.unregisterMetaObject(ejbID, tx);
    }

    public HomeMetaObject lookupHomeMetaObject(EjbID ejbID)
    {
        // Null for an unknown home ID, which handleInvocation reports as a no-such-object
        // exception.
        return (HomeMetaObject) homeMetaObjects.get(ejbID);
    }

    public InstanceMetaObject lookupSessionInstanceMetaObject(EjbID ejbID)
    {
        return (InstanceMetaObject) sessionMetaObjects.get(ejbID);
    }

    public InstanceMetaObject lookupEntityInstanceMetaObject(EjbID ejbID, Transaction tx)
    {
        // Looks only in the given transaction; a null result makes the invocation block create a
        // new meta-object.
        return txController.lookupEntityInstanceMetaObject(ejbID, tx);
    }

    // ---------------------------------------------------------------------------------------
    // Stubs
    // ---------------------------------------------------------------------------------------

    public Object createStub(EjbID ejbID, Class endpointInterface) throws Exception
    {
        // Brings the IIOP object adapter into being on first use; the ID's component is passed
        // along with it.
        return getObjectAdapter().createStub(ejbID, endpointInterface, ejbID.getEjbComponent());
    }

    /**
     * The cluster-wide home stub: the home stubs of every server in the cluster, routed by the
     * component's call router.
     */
    Remote createHomeClusterStub(MOPEjbComponent comp)
    {
        // The stubs come from the cluster manager, and the router is named by the component's call
        // router class.
        return getObjectAdapter().createClusterStub(clusterManager.fetchStubs(comp), comp.getCallRouterClassName());
    }

    /**
     * Within a transaction the same local stub is handed out for an id.
     */
    public Object createLocalStub(EjbID ejbID, Class endpointInterface, Transaction transaction) throws Exception
    {
        // The lookup is per transaction first, so two requests for the same ID in one transaction
        // T get the same stub object.
        Object stub = txController.lookupLocalStub(ejbID, transaction);
        if (stub == null)
        {
            // The generated class is instantiated by reflection, and the ID is the only state set
            // on it here.
            AbstractLocalStub localStub = (AbstractLocalStub) getLocalStubClass(endpointInterface).newInstance();
            localStub.ejbid = ejbID;
            // Registered under the ID and transaction, so the next lookup in that transaction
            // finds it.
            txController.registerLocalStub(ejbID, localStub, transaction);
            stub = localStub;
        }
        return stub;
    }

    /**
     * A subclass of AbstractLocalStub implementing the interface; every interface method goes to
     * invokeLocal with the method's selector.
     */
    protected synchronized Class getLocalStubClass(Class endpointInterface) throws Exception
    {
        // The cache is a plain HashMap; the method is synchronized, so each interface gets one
        // generated class.
        Class stubClass = (Class) localStubClasses.get(endpointInterface);
        if (stubClass == null)
        {
            // getMethods includes inherited methods, e.g. those a local interface inherits from
            // EJBLocalObject, so they too go through invokeLocal.
            Method[] methods = endpointInterface.getMethods();
            // selectors[i] belongs to methods[i] and becomes the method id the handler receives.
            Object[] selectors = new Object[methods.length];
            for (int i = 0; i < methods.length; i++)
                selectors[i] = MethodUtil.createMethodSelector(methods[i]);

            String name = endpointInterface.getName();
            // For example, com.acme.Account gives com.acme.localstub, and an interface in the
            // default package gives localstub.
            String pkg = name.lastIndexOf('.') < 0 ? "localstub" : name.substring(0, name.lastIndexOf('.')) + ".localstub";

            // Made with the interface's class loader, so the stub class can see the interface it
            // implements.
            stubClass = StubClass.make(endpointInterface.getClassLoader(),
                AbstractLocalStub.class,
                new Class[] { endpointInterface },
                new MethodRef[0],
                methods,
                selectors,
                StubHandler.class.getMethod("invoke", new Class[] { Object.class, Object.class, Object[].class }),
                pkg,
                new StubInitializer()
                {
                    // Each generated class gets the MOP's single handler from here.
                    public Object getStubHandler()
                    {
                        return localStubHandler;
                    }
                });
            localStubClasses.put(endpointInterface, stubClass);
        }
        return stubClass;
    }

    /**
     * Handler of every local stub of this MOP.
     */
    class LocalStubHandler implements StubHandler
    {
        public Object invoke(Object thisObj, Object methodId, Object[] arguments) throws Throwable
        {
            // The stub carries its ID and the selector arrives as the method id, so the method
            // needs no lookup.
            return invokeLocal(((AbstractLocalStub) thisObj).ejbid, (String) methodId, arguments);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Invocation
    // ---------------------------------------------------------------------------------------

    /**
     * The container's class loader, which also finds the classes of the jars' own loaders
     * (class-loader isolation): calls over IIOP load the applications' interfaces and values,
     * and the ids their primary keys, through it.
     */
    public ClassLoader getClassLoader()
    {
        // Built only once the container has a class loader, which ReflectiveEjbContainer sets, if
        // still unset, when a jar is added. Until then the container's loader, possibly null, is
        // returned.
        if (classLoader == null && ejbContainer.getClassLoader() != null)
            classLoader = new ClassLoader(ejbContainer.getClassLoader())
            {
                // findClass runs only after the parent, the container's loader, fails to load the
                // class.
                protected Class findClass(String name) throws ClassNotFoundException
                {
                    // Jars are tried in order and the first loader that loads the class wins; a
                    // jar without a loader, or without the class, is skipped.
                    for (Iterator i = ejbJars.iterator(); i.hasNext(); )
                    {
                        ClassLoader loader = ((J2EEModule) i.next()).getClassLoader();
                        try
                        {
                            if (loader != null)
                                return loader.loadClass(name);
                        }
                        catch (ClassNotFoundException ex)
                        {
                        }
                    }
                    // Reached when no jar has the class.
                    throw new ClassNotFoundException(name);
                }
            };
        return classLoader == null ? ejbContainer.getClassLoader() : classLoader;
    }

    public Object getSelector(Class interfaceClass, Method method)
    {
        // The interface is ignored: the selector depends only on the method.
        return MethodUtil.createMethodSelector(method);
    }

    public InvocationBlock createInvocationBlock(ObjectID eid, Object selector)
    {
        // Blocks made here are remote, so they use the remote operations and remote exception
        // types; the selector must be a String.
        return new MOPEjbInvocationBlock(decodeEjbID(eid), (String) selector, true);
    }

    /**
     * True when the operation runs with the Required attribute, so a transacted delivery can give
     * it its transaction.
     */
    public boolean requiresTransaction(ObjectID instanceID, Object selector) throws NoSuchMethodException
    {
        DefaultEjbID ejbid = decodeEjbID(instanceID);
        MOPEjbComponent comp = ejbid.getEjbComponent();
        MOPEjbOperation op = null;
        if (comp != null)
        {
            // For both home and instance IDs, remote operations are tried first, then local ones.
            if (ejbid.isHomeID())
            {
                op = comp.lookupHomeOperation((String) selector, true);
                if (op == null)
                    op = comp.lookupHomeOperation((String) selector, false);
            }
            else
            {
                op = comp.lookupInstanceOperation((String) selector, true);
                if (op == null)
                    op = comp.lookupInstanceOperation((String) selector, false);
            }
        }
        // An unknown component or selector is reported as NoSuchMethodException with the
        // selector's text.
        if (op == null)
            throw new NoSuchMethodException(String.valueOf(selector));

        // The comparison is by identity: only the controller's own Required strategy object gives
        // true, and any other strategy, or none, gives false.
        return op.getTxStrategy() == txController.getRequiredTxStrategy();
    }

    public ObjectID preinvoke(ObjectID instanceID) throws RedirectException
    {
        // The ID is returned unchanged; RedirectException is never thrown here.
        return instanceID;
    }

    public Object invokeLocal(EjbID ejbID, String selector, Object[] arguments) throws Throwable
    {
        // A local block, so a missing operation or instance surfaces as EJBException or
        // NoSuchObjectLocalException.
        MOPEjbInvocationBlock ib = new MOPEjbInvocationBlock(ejbID, selector, false);
        try
        {
            return ib.invoke(arguments);
        }
        finally
        {
            // Runs whether the call returned or threw.
            ib.finishedMarshallingReturnValue();
        }
    }

    /**
     * Runs a container callback (context setters, ejbCreate of pooled instances, ejbLoad,
     * ejbStore, afterCompletion ...) directly on the instance, in the current transaction and
     * without facets.
     */
    public EjbInvocationBlock invokeCallback(MOPEjbComponent mopEjbComponent,
                                             EjbID ejbID,
                                             EnterpriseBean instance,
                                             MOPEjbOperation ejbOperation,
                                             Object[] arguments)
    {
        // The operation is given, not looked up by selector, and no meta-object is set, so the
        // call bypasses handleInvocation and its statistics.
        MOPEjbInvocationBlock ib = new MOPEjbInvocationBlock(ejbID, ejbOperation.getSelector(), false);
        ib.ejbComponent = mopEjbComponent;
        ib.operation = ejbOperation;
        ib.instance = instance;
        ib.arguments = arguments;
        // The caller's transaction and the call's transaction are both the current one, so the
        // callback neither starts nor suspends a transaction here.
        ib.callersTransaction = currentTransaction();
        ib.transaction = ib.callersTransaction;

        // The block becomes the current invocation block for the callback, with the previous EJB
        // block as its parent, so nested calls see the chain.
        Object previous = InvocationBlock.currentInvocationBlock.get();
        if (previous instanceof EjbInvocationBlock)
            ib.parent = (EjbInvocationBlock) previous;
        InvocationBlock.currentInvocationBlock.set(ib);
        try
        {
            ejbOperation.invoke(ib);
        }
        catch (RuntimeException ex)
        {
            // invoke declares no checked exceptions, so only runtime exceptions are caught; they
            // become the block's system exception, while Errors still propagate.
            ib.setSystemException(ex);
        }
        finally
        {
            // The previous block is restored even when an Error escapes.
            InvocationBlock.currentInvocationBlock.set(previous);
        }
        // The caller reads the result and the exceptions from the returned block.
        return ib;
    }

    Transaction currentTransaction()
    {
        try
        {
            // The component transaction manager is used as a JTA TransactionManager. Any failure,
            // including a missing service, yields null, which means no transaction.
            return ((TransactionManager) getComponentTransactionManager()).getTransaction();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // EjbTimerServiceListener
    // ---------------------------------------------------------------------------------------

    public String getEjbContainerId()
    {
        return getContainerName();
    }

    public String[] getDeployedAppNames()
    {
        // One name per jar, in the order the jars were added.
        String[] result = new String[ejbJars.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((J2EEModule) ejbJars.get(i)).getDeployedAppName();
        return result;
    }

    public ClassLoader getArchiveClassLoader()
    {
        return getClassLoader();
    }

    /**
     * Delivers ejbTimeout to the timer's bean; false when the delivery failed or the transaction
     * rolled back.
     */
    public boolean timerExpired(Timer timer, ObjectID oid)
    {
        // The timer's stored ID is decoded like any incoming ID, which attaches the component if
        // it is deployed.
        DefaultEjbID ejbid = decodeEjbID(oid);
        // Saved so the finally block can restore the thread's loader.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        MOPEjbInvocationBlock ib = new MOPEjbInvocationBlock(ejbid, MOPEjbTimeoutOperation.SELECTOR, false);
        try
        {
            // ejbTimeout runs with the bean class's loader as context loader. With no component,
            // the loader is left as is and the call fails as no-such-object.
            if (ejbid.getEjbComponent() != null)
                Thread.currentThread().setContextClassLoader(ejbid.getEjbComponent().getImplementationClass().getClassLoader());
            // Only a Boolean TRUE result counts as success; null or any other result gives false.
            return Boolean.TRUE.equals(ib.invoke(new Object[] { timer }));
        }
        catch (Throwable ex)
        {
            // Any failure, including an Error, is logged and reported as false, so the timer
            // service receives no exception.
            log.warn("ejbTimeout failed for " + ejbid, ex);
            return false;
        }
        finally
        {
            ib.finishedMarshallingReturnValue();
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }

    public void checkTimerAccess(Timer timer) throws IllegalStateException
    {
        // The access rules are those of DefaultTimerService; an illegal access throws
        // IllegalStateException.
        DefaultTimerService.checkAccess(timer);
    }

    // ---------------------------------------------------------------------------------------
    // Invocation block
    // ---------------------------------------------------------------------------------------

    /**
     * One call on a home or an instance of a component: remote (IIOP, web service), local (local
     * stubs, message delivery, timers) or a container callback. The operation and the meta-object
     * are found from the id and the selector when the call is invoked.
     */
    class MOPEjbInvocationBlock extends DefaultInvocationBlock
        implements EjbInvocationBlock, WebServiceInvocationBlock
    {
        EjbID ejbid;
        String selector;
        /**
         * Chooses the remote or local operation table and the exception types used for failures.
         */
        boolean isRemote;

        /**
         * Taken from the ID at construction; null when the ID's component is not deployed.
         */
        MOPEjbComponent ejbComponent;
        /**
         * Filled in by handleInvocation, or set directly by invokeCallback.
         */
        MOPEjbOperation operation;
        MetaObject metaObject;
        EnterpriseBean instance;
        Object[] arguments;
        /**
         * Set through setResult and returned by handleInvocation.
         */
        Object result;
        /**
         * The EJB block that was current when this one was invoked, or null.
         */
        EjbInvocationBlock parent;

        /**
         * The transaction active when the call arrived; the transaction the call runs in is kept
         * separately and set through setTransaction.
         */
        Transaction callersTransaction;
        Transaction transaction;
        Transaction oldTransaction;
        boolean isNewTransaction;

        /**
         * The caller's identity, used by getCallerPrincipal and isCallerInRole; the run-as subject
         * is kept apart and not consulted there.
         */
        Subject authenticatedSubject;
        Subject runAsSubject;
        boolean isInPostCreateMethod;
        /**
         * Null unless set through setMessageContext.
         */
        MessageContext messageContext;

        MOPEjbInvocationBlock(EjbID ejbid, String selector, boolean isRemote)
        {
            super(null);
            this.ejbid = ejbid;
            this.selector = selector;
            this.isRemote = isRemote;
            // A null ID leaves the component null too.
            if (ejbid != null)
                this.ejbComponent = ejbid.getEjbComponent();
        }

        /**
         * Runs the call; a failure is thrown, the user exception before the system exception.
         */
        public Object invoke(Object[] args) throws Throwable
        {
            // Links to the enclosing EJB call, if there is one, before running.
            Object previous = currentInvocationBlock.get();
            if (previous instanceof EjbInvocationBlock)
                parent = (EjbInvocationBlock) previous;
            prepareInvocation();
            Object res = doInvocation(args);
            // When both exceptions are set, the caller sees only the user exception and the result
            // is discarded.
            if (userException != null)
                throw userException;
            if (systemException != null)
                throw systemException;
            return res;
        }

        protected Object handleInvocation(Object instanceKey, Object[] args)
        {
            // Wall-clock start in milliseconds, used for the statistics.
            long start = System.currentTimeMillis();
            this.arguments = args;

            // For an unknown component no lookup is tried, and the failure is a no-such-object
            // exception of the call's kind.
            if (ejbComponent == null)
            {
                setSystemException(noSuchObject());
                return null;
            }

            // Read before the meta-object lookup, since entity meta-objects are found per caller's
            // transaction.
            callersTransaction = currentTransaction();

            if (ejbid.isHomeID())
            {
                operation = ejbComponent.lookupHomeOperation(selector, isRemote);
                metaObject = lookupHomeMetaObject(ejbid);
            }
            else
            {
                operation = ejbComponent.lookupInstanceOperation(selector, isRemote);
                metaObject = lookupInstanceMetaObject();
            }

            // Checked before the operation, so an unknown instance is reported as no-such-object
            // even when the selector is unknown too.
            if (metaObject == null)
            {
                setSystemException(noSuchObject());
                return null;
            }
            if (operation == null)
            {
                String msg = "No operation " + selector + " on <ejb-name=" + ejbComponent.getName() + ">";
                // Remote callers get RemoteException and local ones EJBException, with the same
                // message.
                if (isRemote)
                    setSystemException(new RemoteException(msg));
                else
                    setSystemException(new EJBException(msg));
                return null;
            }

            // the component's java:comp context is the thread's for the call
            Context callersContext = javaURLContextFactory.getJavaCompContext();
            javaURLContextFactory.setJavaCompContext(ejbComponent.getJavaCompContext());
            try
            {
                // An exception thrown here skips the statistics below but still restores the
                // caller's context.
                metaObject.handleInvocation(this);
            }
            finally
            {
                javaURLContextFactory.setJavaCompContext(callersContext);
            }

            // Recorded only when the call reaches the meta-object and it returns; the early
            // returns above are not counted.
            operation.updateStatistics(System.currentTimeMillis() - start, userException, systemException);
            return result;
        }

        /**
         * Entities have one meta-object per transaction, made on the first call in it. Message
         * beans and stateless sessions share one meta-object, also for ids of an earlier run
         * (timers kept in the database).
         */
        InstanceMetaObject lookupInstanceMetaObject()
        {
            // Entity meta-objects are keyed by the ID and the caller's transaction.
            if (ejbComponent.isEntityComponent())
            {
                InstanceMetaObject mo = lookupEntityInstanceMetaObject(ejbid, callersTransaction);
                if (mo == null)
                {
                    try
                    {
                        // A failure to create one is logged and leaves null, which becomes a
                        // no-such-object exception.
                        mo = metaObjectFactory.createInstanceMetaObject(ejbComponent);
                    }
                    catch (Exception ex)
                    {
                        log.error("Unable to create meta-object for " + ejbid, ex);
                    }
                }
                return mo;
            }

            InstanceMetaObject mo = lookupSessionInstanceMetaObject(ejbid);
            // A message-driven ID gets its meta-object on its first call and keeps it under that
            // ID.
            if (mo == null && ejbComponent.isMessageDrivenComponent())
            {
                try
                {
                    mo = metaObjectFactory.createInstanceMetaObject(ejbComponent);
                    registerSessionInstanceMetaObject(ejbid, mo);
                }
                catch (Exception ex)
                {
                    log.error("Unable to create meta-object for " + ejbid, ex);
                }
            }
            else if (mo == null && ejbComponent instanceof MOPEjbStatelessSessionComponent)
            {
                // Stateless IDs share the component's single meta-object, which is not registered
                // per ID; stateful IDs without a registered one fall through as null.
                mo = ((MOPEjbStatelessSessionComponent) ejbComponent).getSingletonInstanceMetaObject();
            }
            return mo;
        }

        Exception noSuchObject()
        {
            // Remote calls get NoSuchObjectException and local ones NoSuchObjectLocalException;
            // the message is the ID's text.
            if (isRemote)
                return new NoSuchObjectException(String.valueOf(ejbid));
            else
                return new NoSuchObjectLocalException(String.valueOf(ejbid));
        }

        protected ComponentTransactionManager getComponentTransactionManager()
        {
            // Delegates to the MOP's cached service.
            return DefaultMOP.this.getComponentTransactionManager();
        }

        /**
         * Component resources are kept per bean instance.
         */
        public Object getInstanceKey()
        {
            return instance;
        }

        /**
         * The operation itself, for AccessController.doPrivileged and run-as identities.
         */
        public Object run()
        {
            // The result and exceptions reach the block through setResult and the setters below,
            // so run returns null.
            operation.invoke(this);
            return null;
        }

        public MOP getMOP()
        {
            return DefaultMOP.this;
        }

        public MetaObject getMetaObject()
        {
            return metaObject;
        }

        public EjbID getEjbID()
        {
            return ejbid;
        }

        public String getSelector()
        {
            return selector;
        }

        public MOPEjbComponent getEjbComponent()
        {
            return ejbComponent;
        }

        public void setInstance(EnterpriseBean instance)
        {
            this.instance = instance;
        }

        public EnterpriseBean getInstance()
        {
            return instance;
        }

        public MOPEjbOperation getEjbOperation()
        {
            return operation;
        }

        public Object[] getArguments()
        {
            return arguments;
        }

        public void setSystemException(Throwable ex)
        {
            systemException = ex;
        }

        public void setSystemException(Throwable ex, Throwable cause)
        {
            initCause(ex, cause);
            systemException = ex;
        }

        public void setUserException(Throwable ex)
        {
            userException = ex;
        }

        public void setUserException(Throwable ex, Throwable cause)
        {
            initCause(ex, cause);
            userException = ex;
        }

        private void initCause(Throwable ex, Throwable cause)
        {
            // The cause is attached only when it is a different throwable and ex has no cause yet,
            // since initCause throws on a second cause or on itself. For example, an EJBException
            // without a cause gets a SQLException attached, while one that already has a cause
            // keeps it.
            if (ex != null && cause != null && ex != cause && ex.getCause() == null)
                ex.initCause(cause);
        }

        public void setResult(Object result)
        {
            this.result = result;
        }

        public Object getResult()
        {
            return result;
        }

        public void setCallersTransaction(Transaction tx)
        {
            this.callersTransaction = tx;
        }

        public Transaction getCallersTransaction()
        {
            return callersTransaction;
        }

        public void setTransaction(Transaction tx)
        {
            this.transaction = tx;
        }

        public Transaction getTransaction()
        {
            return transaction;
        }

        public void setOldTransaction(Transaction oldtx)
        {
            this.oldTransaction = oldtx;
        }

        public Transaction getOldTransaction()
        {
            return oldTransaction;
        }

        public void setIsNewTransaction(boolean isNew)
        {
            this.isNewTransaction = isNew;
        }

        public boolean isNewTransaction()
        {
            return isNewTransaction;
        }

        public CMPCache getCMPCache()
        {
            // Uses the transaction the call runs in, not the caller's.
            return txController.getCMPCache(transaction);
        }

        public BatchUpdateManager getBatchUpdateManager()
        {
            return txController.getBatchUpdateManager(transaction);
        }

        /**
         * The first principal of the authenticated subject, or null for an unauthenticated call.
         */
        public Principal getCallerPrincipal()
        {
            if (authenticatedSubject == null)
                return null;
            // Principals come in the iteration order of the subject's principal set.
            Iterator i = authenticatedSubject.getPrincipals().iterator();
            return i.hasNext() ? (Principal) i.next() : null;
        }

        public boolean isSubjectInRole(Subject subject, MOPSecurityRole role)
        {
            // The check is made by the MOP's security service for the container's realm.
            return SecurityContext.isSubjectInRole(getSecurityService(), subject, role);
        }

        /**
         * The role name is a security-role-ref of the component, linked to one of its roles.
         */
        public boolean isCallerInRole(String roleName)
        {
            SecurityRole role = ejbComponent.getSecurityRoleMapping(roleName);
            // An unknown role reference or an unauthenticated call gives false; the run-as subject
            // is not considered.
            if (role == null || authenticatedSubject == null)
                return false;
            return isSubjectInRole(authenticatedSubject, (MOPSecurityRole) role);
        }

        public void setAuthenticatedSubject(Subject subject)
        {
            this.authenticatedSubject = subject;
        }

        public Subject getAuthenticatedSubject()
        {
            return authenticatedSubject;
        }

        public void setRunAsSubject(Subject subject)
        {
            this.runAsSubject = subject;
        }

        public Subject getRunAsSubject()
        {
            return runAsSubject;
        }

        public void setIsInPostCreateMethod(boolean isInPCM)
        {
            this.isInPostCreateMethod = isInPCM;
        }

        public boolean isInPostCreateMethod()
        {
            return isInPostCreateMethod;
        }

        public EjbInvocationBlock getParentInvocationBlock()
        {
            return parent;
        }

        public boolean isLocalInvocation()
        {
            return !isRemote;
        }

        public boolean isRemoteInvocation()
        {
            return isRemote;
        }

        public MessageContext getMessageContext()
        {
            return messageContext;
        }

        public void setMessageContext(MessageContext context)
        {
            this.messageContext = context;
        }

        public String toString()
        {
            // For example, MOPEjbInvocationBlock[<id>, <selector>, remote].
            return "MOPEjbInvocationBlock[" + ejbid + ", " + selector + (isRemote ? ", remote]" : ", local]");
        }
    }
}
