/*
 * Turns the meta-model of every ejb-jar held by the owning MOP into runnable components. install()
 * collects each MOPEjbComponent and strips its declared EjbOperation children. It replaces them
 * with MOP operation subclasses chosen by component kind (CMP or BMP entity, stateless or stateful
 * session, message-driven), each given a transaction strategy. It then builds each component's
 * java:comp context, calls init() inside it, creates tables flagged for creation on deploy, binds
 * remote and local homes and hands EJB-backed web-service ports to a web-service installer.
 * Failures are collected through error() instead of thrown, so one broken component does not stop
 * the others; message-driven registrations wait in postInstall until postInstall() runs, and
 * uninstall() revokes them and unbinds the homes.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.cmp.TableManager;
import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.comm.RedirectException;
import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.api.service.EjbWebServiceInstaller;
import com.obnefen.eas.api.service.InboundMessagingProvider;
import com.obnefen.eas.api.service.InboundMessagingTerminator;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.HomeMetaObject;
import com.obnefen.eas.ejb.cmp.CMPGetHandler;
import com.obnefen.eas.ejb.cmp.CMPSelectCollectionHandler;
import com.obnefen.eas.ejb.cmp.CMPSelectHandler;
import com.obnefen.eas.ejb.cmp.CMPSelectSetHandler;
import com.obnefen.eas.ejb.cmp.CMPSetHandler;
import com.obnefen.eas.ejb.cmp.CMRGetCollectionHandler;
import com.obnefen.eas.ejb.cmp.CMRGetOneHandler;
import com.obnefen.eas.ejb.cmp.CMRSetCollectionHandler;
import com.obnefen.eas.ejb.cmp.CMRSetOneHandler;
import com.obnefen.eas.ejb.cmp.ContainerRelationRep;
import com.obnefen.eas.ejb.cmp.MonoRelationView;
import com.obnefen.eas.ejb.cmp.MultiRelationView;
import com.obnefen.eas.ejb.cmp.RelationView;
import com.obnefen.eas.ejb.metamodel.MOPEjbActivateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbAfterCompletionOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbBmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPCreateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPFindCollectionOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPFindEnumerationOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPFindOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPFindSetOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPLoadOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPPKFindOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPRemoveOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCMPStoreOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbCmpEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbCollectionResultFindOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityCreateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityGetPrimaryKeyOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityHomeBusinessOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbEntityRemoveOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbEnumerationResultFindOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbGetEJBHomeOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbGetEJBLocalHomeOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbGetHandleOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeAPIOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeEntityRemoveByPrimaryKeyOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeGetEJBMetaDataOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeGetHomeHandleOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeRemoveByHandleOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbHomeSessionRemoveByPrimaryKeyOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbInstanceAPICallbackOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbInstanceBusinessOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbIsIdenticalLocalOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbIsIdenticalOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbLoadOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBCreateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbMDBOnMessageOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbPassivateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSessionComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbSessionCreateOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSessionGetPrimaryKeyOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSetEntityContextOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSetMessageDrivenContextOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSetSessionContextOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbSingleResultFindOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatefulSessionComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatefulSessionRemoveOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionComponent;
import com.obnefen.eas.ejb.metamodel.MOPEjbStatelessSessionRemoveOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbStoreOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbTimeoutOperation;
import com.obnefen.eas.ejb.metamodel.MOPEjbUnsetEntityContextOperation;
import com.obnefen.eas.ejb.metamodel.MOPQuery;
import com.obnefen.eas.naming.protocol.java.javaURLContextFactory;
import com.obnefen.eas.util.Util;
import com.obnefen.util.AggregateException;
import com.obnefen.util.MethodUtil;
import com.obnefen.util.StringUtil;
import com.obnefen.util.stub.MethodRef;

import java.beans.beancontext.BeanContextServices;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.SessionSynchronization;
import javax.naming.Context;

import org.apache.log4j.Category;

/**
 * Utility class used to perform the initial installation of the
 * jar in the MOP.
 */
class EjbJarInstaller {

    /**
     * Shared logger; besides direct log calls it also receives a warn entry for every failure
     * recorded through error().
     */
    static final Category log = Category.getInstance(EjbJarInstaller.class);

    /**
     * A reference to the MOP that is installing the JAR.
     */
    private final DefaultMOP mop;

    /**
     * A reference to the naming-service.
     */
    NamingService namingService;

    /**
     * A collator for any errors that occur during the installation.
     */
    AggregateException errorMessages;

    /**
     * A list of postinstall actions.
     */
    List postInstall = new ArrayList();

    /**
     * A list of termination objects.
     */
    protected List terminators = new ArrayList();

    /**
     * The naming service is fetched once here; every bind in publishHomeInGlobalJNDI, every unbind
     * in uninstall and every java:comp creation goes through this cached reference.
     */
    EjbJarInstaller(DefaultMOP mop) {
        this.mop = mop;
        this.namingService = mop.getNamingService();
    }

    /**
     * Invoked to reflect that the installation is done.
     */
    public void postInstall() {
        // The MOP is added as a timer-service listener each time postInstall() is called, before
        // any of the queued jobs run.
        mop.getEjbTimerService().addEjbTimerServiceListener(mop);

        // Jobs run in the order they were queued. In this class only setupMDBComponent queues
        // jobs, and each of those catches its own exceptions and records them with error().
        // reset() is not called here, so those errors are added to the collector left by the
        // preceding install().
        for (int i = 0; i < postInstall.size(); i++) {
            Runnable job = (Runnable)postInstall.get(i);
            job.run();
        }
    }

    /**
     * Prepare install-instance for use.
     */
    private void reset() {
        // Every install or uninstall starts from a fresh collector, so the error count and
        // messages describe only the most recent pass. getErrorCount and getErrorMessages read
        // this field, so reset() must have run at least once before they are called.
        errorMessages = new AggregateException();
    }

    /**
     * Number of failures recorded since the last reset(), whether by install(), uninstall() or the
     * deferred MDB registrations.
     */
    int getErrorCount() {
        return errorMessages.getErrorCount();
    }

    String getErrorMessages() {
        return errorMessages.getMessage();
    }

    /**
     * Records a failure in the collector and logs it at warn level. Callers pass null for e when
     * no underlying exception exists, as with unmatched operations or missing JNDI names.
     */
    void error(String msg, Throwable e) {
        errorMessages.add(msg, e);
        log.warn(msg, e);
    }

    /**
     * Phase order matters. Operations are rebuilt for every component before any java:comp context
     * exists or init() runs. Tables are created only after every component's init() has been
     * attempted, and homes are published after that. No phase stops on errors, so later phases
     * also run for components that failed earlier.
     */
    void install() {
        reset();

        // The component list is computed once and reused by every loop below, so all phases see
        // the same set in the same order.
        MOPEjbComponent[] components = getComponents();

        // The caller's context loader is saved so the finally block can restore it; the init loop
        // below restores this same loader after each component.
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Setup reflects on bean classes (getMethod, getField) and creates stubs, so the
            // container's class loader is made the context loader for the whole setup phase.
            Thread.currentThread().setContextClassLoader(mop.ejbContainer.getClassLoader());

            for (int n = 0; n < components.length; n++) {
                MOPEjbComponent comp = components[n];
                // The declared operations are removed before setup, so afterwards the component
                // holds only the MOP operation objects that copyOperationProperties adds back; the
                // setup methods get the originals as plain input.
                EjbOperation[] operations = fetchAndRemoveOperations(comp);
                // Common features run first for every kind. An early return inside
                // setupCommonFeatures does not stop the kind-specific setup below.
                setupCommonFeatures(comp);

                // Example: a CMP entity gets setupEntityComponent and then
                // setupCmpEntityComponent, and a stateless session bean gets setupSessionComponent
                // and then setupStatelessSessionComponent. A component that is none of the three
                // kinds gets only the common features.
                if (comp.isEntityComponent()) {
                    setupEntityComponent((MOPEjbEntityComponent)comp, operations);
                    if (((MOPEjbEntityComponent)comp).isContainerManagedPersistence()) {
                        setupCmpEntityComponent((MOPEjbCmpEntityComponent)comp, operations);
                    } else {
                        setupBmpEntityComponent((MOPEjbBmpEntityComponent)comp, operations);
                    }
                } else if (comp.isSessionComponent()) {
                    setupSessionComponent((MOPEjbSessionComponent)comp, operations);

                    if (((MOPEjbSessionComponent)comp).isStateless()) {
                        setupStatelessSessionComponent((MOPEjbStatelessSessionComponent)comp);
                    } else {
                        setupStatefulSessionComponent((MOPEjbStatefulSessionComponent)comp);
                    }
                } else if (comp.isMessageDrivenComponent()) {
                    setupMDBComponent((MOPEjbMDBComponent)comp, operations);
                }
            }
        } finally {
            // Restore context classloader.
        	Thread.currentThread().setContextClassLoader(oldLoader);
        }

        // Create java:comp/env and initialize each component.
        for (int n = 0; n < components.length; n++) {
            // Second pass, run only after every component has its MOP operations, so init() never
            // sees a half-built component.
            MOPEjbComponent comp = components[n];

            // The component's java:comp context is created and stored on it here. The swap below
            // reads it back with getJavaCompContext.
            createJavaCompEnv(comp);

            // The thread-wide java:comp context of javaURLContextFactory is switched to the
            // component's own for the length of init(), so JNDI lookups made during init resolve
            // in that component's environment. The finally block restores both the context and the
            // class loader even when init() throws.
            Context oldCtx = javaURLContextFactory.getJavaCompContext();
            try {
                Context newCtx = comp.getJavaCompContext();

                javaURLContextFactory.setJavaCompContext(newCtx);

                // During init the context loader is the bean implementation class's own loader,
                // not the container loader used during setup.
                Thread.currentThread().setContextClassLoader(
                    comp.getImplementationClass().getClassLoader());

                comp.init();
            } catch (Throwable e) {
                error("Unable to init Component specific pools for component " +
                        "<ejb-name=" + comp.getName() + ", impl-class=" +
                        comp.getImplementationClass().getName() + ">", e);
            } finally {
                javaURLContextFactory.setJavaCompContext(oldCtx);
                // Restores the loader the caller had on entry, as saved at the top of install().
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        }

        // Create the tables marked for creation on deploy.
        for (Iterator i = mop.ejbJars.iterator(); i.hasNext(); ) {
        	// Each jar's meta-model is walked by a visitor that overrides only visit(TableLayout),
        	// so every other kind of element is passed over.
        	final EjbJar ejbJar = (EjbJar) i.next();
        	// Create tables.
        	(new EmptyMetaModelVisitor() {
        		public void visit(TableLayout table) {
        			// Tables without the create-on-deploy flag are left untouched.
        			if (table.getCreateOnDeploy()) {
        				// Find the component that owns this table.
        				Namespace owner = table.getOwner();
        				EjbCmpEntityComponent component;
        				// Owner resolution: a table owned by a CMP entity is created in that
        				// entity's context. A relation table (JXTableRelationRep) uses the source
        				// component of the relation's first role. Any other owner is logged and
        				// skipped without being added to the error count.
        				if (owner instanceof EjbCmpEntityComponent) {
        					component = (EjbCmpEntityComponent) owner;
        				} else
        				if (owner instanceof JXTableRelationRep) {
        					JXTableRelationRep relRep = (JXTableRelationRep) owner;
        					// Index 0 means a relation table is always created in the context of
        					// the first role's source component, whichever side owns the table.
        					EjbRelationshipRole role0 = relRep.getRelation().getEjbRelationshipRoles()[0];
        					component = role0.getRoleSource();
        				} else {
        					log.error("Unexpected owner: " + owner);
        					return;
        				}
        				// Run the table creation method in the correct component context.
            			Context oldCtx = javaURLContextFactory.getJavaCompContext();
            			// Same swap-and-restore pattern as the init loop, so any java:comp lookups
            			// made by createTable resolve in the owning component's environment.
            			Context newCtx = ((MOPEjbCmpEntityComponent) component).getJavaCompContext();
            			javaURLContextFactory.setJavaCompContext(newCtx);
            			try {
                    		// A TableLayout is cast to TableManager to create it. An Exception
                    		// during creation is recorded, the old context is restored and the
                    		// visitor goes on with the next table.
                    		TableManager manager = (TableManager)table;
                    		manager.createTable();
            			} catch (Exception ex) {
            				error("Failure creating table " + table.getName(), ex);
            			} finally {
            				javaURLContextFactory.setJavaCompContext(oldCtx);
            			}
        			}
        		}
        	}).applyTo(ejbJar);
        }
        
        // Publish home interfaces in global JNDI.
        for (int n = 0; n < components.length; n++) {
            // Homes are published for every component, including those whose init() failed above.
            MOPEjbComponent comp = components[n];
            // Binds the remote home and the local home, each only when its interface class exists.
            publishHomeInGlobalJNDI(comp);
        }

        // Web services are installed last, once every component has been set up, initialised and
        // published.
        this.installWebServices();
    }

    /**
     * Looks up the EjbWebServiceInstaller service from the MOP's bean context. If the lookup
     * throws, the error is recorded and no web service is installed for any jar. Otherwise each
     * jar's EJB-backed port components are matched to its session beans by ejb-link name.
     */
    private void installWebServices(){
        EjbWebServiceInstaller webServiceInstaller = null;
        // The cast is outside the try, so a bean context that is not a BeanContextServices makes
        // the exception escape from install().
        BeanContextServices bcs =
            (BeanContextServices) this.mop.getBeanContext();
        try {
            // In the BeanContextServices.getService call the MOP is both the child and the
            // revoked-service listener, this installer is the requestor, and no service selector
            // is given.
            webServiceInstaller = (EjbWebServiceInstaller)
            		bcs.getService(this.mop, this, EjbWebServiceInstaller.class, null, this.mop);
        } catch (Exception e) {
            error("Unable to lookup EjbWebServiceInstaller: " +
                   e.getMessage(), e);
            return;
        }
        Iterator i = this.mop.ejbJars.iterator();
        while (i.hasNext()) {
            EjbJar ejbJar = (EjbJar)i.next();
            // Holds only the port components of the current jar; it is rebuilt for each jar.
            ArrayList ejbWebServicesList = new ArrayList();
            WebService[] webServices = ejbJar.getWebServices();
            for(int j = 0; j < webServices.length; j++){
                PortComponent[] portComponents = webServices[j].getPortComponents();
                for(int k = 0; k < portComponents.length; k++){
                    J2EEComponentReference j2eeComponentRef = portComponents[k].getServiceImplBeanRef();
                    // Only ports whose implementation bean is an EJB reference are kept; ports
                    // backed by other component references are not handled here.
                    if(j2eeComponentRef instanceof WebServiceEjbReference){
                        ejbWebServicesList.add(portComponents[k]);
                    }
                }
            }
            EjbSessionComponent[] sessionComponents = ejbJar.getEjbSessionComponents();
            // Every session bean is compared with every collected port. A bean named by two ports
            // is installed once per port, a port whose ejb-link names no session bean in this jar
            // is passed over, and entity or message-driven beans are never matched.
            for(int j = 0; j < sessionComponents.length; j++){
                Iterator iter = ejbWebServicesList.iterator();
                while(iter.hasNext()){
                    PortComponent portComponent = (PortComponent)iter.next();
                    // The cast holds because only ports with a WebServiceEjbReference were added
                    // to the list above.
                    String ejbName = ((WebServiceEjbReference)portComponent.getServiceImplBeanRef()).getEjbLinkName();
                    if(ejbName.equals(sessionComponents[j].getName())){
                        // The key is the owning jar's URI followed directly by its root directory
                        // with no separator; for example URI "app.jar" and root dir "/tmp/x" give
                        // "app.jar/tmp/x".
                        String ejbJarKey = ((EjbJar)sessionComponents[j].getOwner()).getURI()+((EjbJar)sessionComponents[j].getOwner()).getRootDir();
                        webServiceInstaller.install(sessionComponents[j],portComponent,ejbJarKey,mop.ejbContainer.getSystemContainer().getContainerName(), mop.ejbContainer);
                    }
                }
            }
        }
    }


    /**
     * Setup features that are common between all component-types.
     *
     * @param comp The component to setup.
     */
    private void setupCommonFeatures(MOPEjbComponent comp) {
        // The MOP link, the component-map entry and the container link are set before any step
        // that can fail, so a component whose later steps fail still stays in the component map.
        // The home meta-object is registered only at the end, so every early return leaves homeID
        // unregistered.
        comp.setMOP(mop);

        // Add component to components map.
        mop.getComponentMap().put(comp.getQualifiedName(), comp);

        // Links the component to the MOP's EJB container before any stubs or proxies for it are
        // created.
        comp.setJ2EEContainer(mop.ejbContainer); // Link component to container.

        // One home ID serves the remote stub, the local proxy and the final meta-object
        // registration.
        EjbID homeID = mop.createHomeID(comp);

        HomeMetaObject homeMetaObject = null;
        try {
            // Create a home meta-object.
            homeMetaObject = mop.getMetaObjectFactory().createHomeMetaObject(comp);
        } catch (Exception e) {
            error("Unable to create HomeMetaObject for component " +
                    "<ejb-name=" + comp.getName() +
                    ", impl-class=" + comp.getImplementationClass().getName() + ">", e);
            // Without a meta-object there is nothing to register, so no stubs or proxies are
            // created either.
            return;
        }

        // Create a home-stub if component has a home interface.
        if (comp.getHomeInterfaceClass() != null) {
            // The remote home stub is created only when a home interface class exists. The
            // component's EJBHome object is set only when creation succeeds.
            EJBHome homeStub = null;
            try {
                homeStub = (EJBHome)mop.createStub(homeID, comp.getHomeInterfaceClass());
                comp.setEjbHomeObject(homeStub);
            } catch (Exception e) {
                error("Unable to create EJBHome stub for component " +
                        "<ejb-name=" + comp.getName() +
                        ", impl-class=" + comp.getImplementationClass().getName() + ">", e);
                // Returning here also skips cluster setup, the local-home proxy and the
                // meta-object registration.
                return;
            }

            // Create and register cluster-aware home-stub.
            try {
                // Clustering needs both a clustered component and a clustered system container.
                // The component is registered with the cluster manager before its cluster home
                // stub is created. A clustered component in a non-clustered container only logs at
                // debug level and keeps the plain stub.
                if (comp.isClustered()) {
                    if (mop.ejbContainer.getSystemContainer().isClustered()) {
                        mop.clusterManager.registerClusteredEjbComponent(comp);
			comp.setClusteredHomeStub(mop.createHomeClusterStub(comp));
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Clustered component \"" + comp.getName() + "\" deployed " +
                                    "into non-clustered system container \"" +
                                    mop.ejbContainer.getSystemContainer().getContainerName() + "\"");
                    }
                }
            } catch (Exception e) {
        	e.printStackTrace();
        	
                error("Unable to create EJBHome cluster-stub for component " +
                        "<ejb-name=" + comp.getName() +
                        ", impl-class=" + comp.getImplementationClass().getName() + ">", e);
                // A cluster failure also skips the local-home proxy and the registration, even
                // though the plain remote stub has already been set.
                return;
            }
        }

        // Create a local-home proxy if component has a local-home.
        if (comp.getLocalHomeInterfaceClass() != null) {
            // A local-home proxy is built only when a local-home interface exists, under the same
            // home ID as the remote stub, with null as the third argument to createLocalStub.
            EJBLocalHome localHomeProxy = null;
            try {
                localHomeProxy =
                    (EJBLocalHome)mop.createLocalStub(homeID, comp.getLocalHomeInterfaceClass(), null);
                comp.setEjbLocalHomeObject(localHomeProxy);

                // Set Local Home JNDI Name
                Namespace ejbjar = comp.getOwner();
                // Archive name example: a jar named "orders.jar" inside an ear named "shop" gives
                // "shop/orders.jar"; a jar with no owner gives "orders.jar".
                Namespace ear = ejbjar.getOwner();
                String archiveName = null;
                if (ear != null) {
                    archiveName = ear.getName() + "/" + ejbjar.getName();
                } else {
                    archiveName = ejbjar.getName();
                }
                // The full name joins system container name, container name, "local_ejb", archive
                // name and ejb name with slashes, e.g. "sys/ejb/local_ejb/shop/orders.jar/Order".
                // publishHomeInGlobalJNDI later binds the local home under this name.
                comp.setLocalHomeJndiName(
                        mop.ejbContainer.getSystemContainer().getContainerName() + "/" +
                        mop.ejbContainer.getContainerName()+ "/" +
                        "local_ejb" + "/" +
                        archiveName + "/" +
                        comp.getName());

            } catch (Exception e) {
                error("Unable to create EJBLocalHome proxy for component " +
                        "<ejb-name=" + comp.getName() +
                        ", impl-class=" + comp.getImplementationClass().getName() + ">", e);
                return;
            }
        }


        // Reached only when each step above succeeded or was skipped because its interface class
        // was absent.
        mop.registerHomeMetaObject(homeID, homeMetaObject);
    }

    /**
     * Installs the features common for all entity-beans.
     *
     * @param comp The entity component to setup.
     * @param operations A list of operations for this component.
     */
    private void setupEntityComponent(MOPEjbEntityComponent comp, EjbOperation[] operations) {

        // Adds the fixed callbacks and EJB-object/home API operations that every entity gets,
        // whatever it declares. The operations argument is not read here, because declared
        // operations are mapped by the BMP or CMP method called next. Callbacks are stored on the
        // component through typed setters and get no transaction strategy, while the API
        // operations each get one from assignTxStrategy.
        MOPEjbInstanceAPICallbackOperation op = null;
        op = new MOPEjbSetEntityContextOperation();
        op.setName("setEntityContext");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbSetEntityContextOperation(op);

        op = new MOPEjbUnsetEntityContextOperation();
        op.setName("unsetEntityContext");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbUnsetEntityContextOperation(op);

        op = new MOPEjbActivateOperation();
        op.setName("ejbActivate");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbActivateOperation(op);

        op = new MOPEjbPassivateOperation();
        op.setName("ejbPassivate");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbPassivateOperation(op);

        // From here on each API operation is added to the component and also given a transaction
        // strategy, unlike the callbacks above.
        MOPEjbEntityGetPrimaryKeyOperation pkOp = new MOPEjbEntityGetPrimaryKeyOperation();
        pkOp.setName("getPrimaryKey");
        pkOp.setEjbComponent(comp);
        comp.addModelElement(pkOp);
        assignTxStrategy(pkOp);

        MOPEjbHomeAPIOperation homeApiOp = new MOPEjbHomeGetEJBMetaDataOperation();
        homeApiOp.setName("getEJBMetaData");
        homeApiOp.setEjbComponent(comp);
        comp.addModelElement(homeApiOp);
        assignTxStrategy(homeApiOp);

        homeApiOp = new MOPEjbHomeGetHomeHandleOperation();
        homeApiOp.setName("getHomeHandle");
        homeApiOp.setEjbComponent(comp);
        comp.addModelElement(homeApiOp);
        assignTxStrategy(homeApiOp);

        MOPEjbIsIdenticalOperation identicalOp = new MOPEjbIsIdenticalOperation();
        identicalOp.setName("isIdentical");
        identicalOp.setEjbComponent(comp);
        comp.addModelElement(identicalOp);
        assignTxStrategy(identicalOp);

        // A second operation named isIdentical is added for the local view; the two are told apart
        // by their classes, not their names.
        MOPEjbIsIdenticalLocalOperation identicalLocalOp = new MOPEjbIsIdenticalLocalOperation();
        identicalLocalOp.setName("isIdentical");
        identicalLocalOp.setEjbComponent(comp);
        comp.addModelElement(identicalLocalOp);
        assignTxStrategy(identicalLocalOp);

        MOPEjbGetEJBHomeOperation getEjbHomeOp = new MOPEjbGetEJBHomeOperation();
        getEjbHomeOp.setName("getEJBHome");
        getEjbHomeOp.setEjbComponent(comp);
        comp.addModelElement(getEjbHomeOp);
        assignTxStrategy(getEjbHomeOp);

        MOPEjbGetEJBLocalHomeOperation getEjbHomeLocalOp = new MOPEjbGetEJBLocalHomeOperation();
        getEjbHomeLocalOp.setName("getEJBLocalHome");
        getEjbHomeLocalOp.setEjbComponent(comp);
        comp.addModelElement(getEjbHomeLocalOp);
        assignTxStrategy(getEjbHomeLocalOp);

        MOPEjbGetHandleOperation getHandleOp = new MOPEjbGetHandleOperation();
        getHandleOp.setName("getHandle");
        getHandleOp.setEjbComponent(comp);
        comp.addModelElement(getHandleOp);
        assignTxStrategy(getHandleOp);

        // The instance stub uses an ID with no primary key and 0 as its third value. The stub
        // returned by createStub is not kept here.
        try {
        	// Create stub for instances. The instance stub is only created
        	// for entity components with a remote interface.
            if (comp.getRemoteInterfaceClass() != null) {
                EjbID id = new DefaultEjbID(comp, null, 0);
                mop.createStub(id, comp.getRemoteInterfaceClass());
            }
        } catch (Exception e) {
            // A stub failure is only logged, not passed to error(), so it does not count in
            // getErrorCount.
            log.error("unable to bind instance stub", e);
        }
    }

    /**
     * Setup any features specific for a bean-managed persistence
     * entity-bean.
     *
     * @param comp The bean-managed entity-component to setup.
     * @param operations The list of operations for this entity-bean.
     */
    private void setupBmpEntityComponent(MOPEjbBmpEntityComponent comp, EjbOperation[] operations) {
        // BMP entities get the plain ejbLoad/ejbStore callbacks, after which every declared
        // operation is mapped to a MOP operation class.
        MOPEjbInstanceAPICallbackOperation op = null;
        op = new MOPEjbLoadOperation();
        op.setName("ejbLoad");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbLoadOperation(op);

        op = new MOPEjbStoreOperation();
        op.setName("ejbStore");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbStoreOperation(op);

        for (int n = 0; n < operations.length; n++) {
            EjbOperation o = operations[n];

            MOPEjbOperation mopOp = null;

            // Home side: create, home business, finder (chosen by return type) and remove (by
            // handle or by primary key). Instance side: timeout, business and remove. Anything
            // else, such as a home operation with no flag set, stays unmatched.
            if (o.isHomeOperation()) {
                if (o.isCreateOperation()) {
                    mopOp = new MOPEjbEntityCreateOperation();
                } else if (o.isBusinessOperation()) {
                    mopOp = new MOPEjbEntityHomeBusinessOperation();
                } else if (o.isFindOperation()) {
                    Class resultType = o.getMethod().getReturnType();
                    // Enumeration is tested first, then Collection, otherwise a single result. For
                    // example a finder returning Collection gets the collection-result operation,
                    // and one returning the remote interface gets the single-result operation.
                    if (Enumeration.class.isAssignableFrom(resultType)) {
                        mopOp = new MOPEjbEnumerationResultFindOperation();
                    } else if (Collection.class.isAssignableFrom(resultType)) {
                        mopOp = new MOPEjbCollectionResultFindOperation();
                    } else {
                        mopOp = new MOPEjbSingleResultFindOperation();
                    }
                } else if (o.isRemoveOperation()) {
                    // Only the exact selector of the one-argument Handle form means removal by
                    // handle; every other home remove is treated as removal by primary key.
                    if (o.getSelector().equals("remove(javax.ejb.Handle)")) {
                        mopOp = new MOPEjbHomeRemoveByHandleOperation();
                    } else {
                        mopOp = new MOPEjbHomeEntityRemoveByPrimaryKeyOperation();
                    }
                }
            } else {
                // The timeout test comes before the business test, so the timeout method gets its
                // own operation class even if it is also flagged as a business operation.
                if (MOPEjbTimeoutOperation.SELECTOR == o.getSelector()) {
                    mopOp = new MOPEjbTimeoutOperation();
                } else if (o.isBusinessOperation()) {
                    mopOp = new MOPEjbInstanceBusinessOperation();
                } else if (o.isRemoveOperation()) {
                    mopOp = new MOPEjbEntityRemoveOperation();
                }
            }

            // Only matched operations are copied and re-added to the component by
            // copyOperationProperties. An unmatched one has already been removed in install(), so
            // it is recorded as an error and dropped from the model.
            if (mopOp != null) {
                copyOperationProperties(o, mopOp);
                assignTxStrategy(mopOp);
            } else {
                error("Unmatched operation " + o.getSelector(), null);
            }
        }
    }

    /**
     * Setup any features specific for a container managed persistence
     * entity-bean.
     *
     * @param comp The container-managed entity-component to setup.
     * @param operations The list of operations for this entity-bean.
     */
    private void setupCmpEntityComponent(MOPEjbCmpEntityComponent comp, EjbOperation[] operations) {
    	// Collects the CMP remove operations.
        final ArrayList cmpRemoveOps = new ArrayList();

        // CMP entities get the container-managed load and store callbacks in place of the BMP
        // ones.
        MOPEjbInstanceAPICallbackOperation op = new MOPEjbCMPLoadOperation();
        op.setName("ejbLoad");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbLoadOperation(op);

        op = new MOPEjbCMPStoreOperation();
        op.setName("ejbStore");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbStoreOperation(op);

        for (int n = 0; n < operations.length; n++) {
            final EjbOperation o = operations[n];

            MOPEjbOperation mopOp = null;

            if (o.isHomeOperation()) {
                if (o.isCreateOperation()) {
                    mopOp = new MOPEjbCMPCreateOperation();
                } else if (o.isBusinessOperation()) {
                    mopOp = new MOPEjbEntityHomeBusinessOperation();
                } else if (o.isFindOperation()) {
                    // findByPrimaryKey needs no query; every other finder must have a matching
                    // MOPQuery on the component or it stays unmatched.
                    if ("findByPrimaryKey".equals(o.getName())) {
                        mopOp = new MOPEjbCMPPKFindOperation(comp);
                    } else {
                    	if (log.isDebugEnabled())
                    		log.debug("looking for query for " + o.getSelector() + " on " + comp.getName());
                    	
                    	// A query signature starting with "ejbFind" is rewritten by dropping its
                    	// first four characters and prefixing "f". For example
                    	// "ejbFindByName(java.lang.String)" becomes
                    	// "findByName(java.lang.String)", which is then compared with the
                    	// operation's selector. Other signatures are compared unchanged.
                    	MOPQuery query = (MOPQuery)comp.selectModelElement(new Predicate() {
							public boolean eval(Object arg) {
								if (arg instanceof MOPQuery) {
									String selector = ((MOPQuery)arg).getSignature();
                                    if (selector.startsWith("ejbFind")) {
                                        selector = "f" + selector.substring(4);
                                    }
									return o.getSelector().equals(selector);
								}
								return false;
							}
							public Class baseType() {
								return MOPQuery.class;
							}
                    	});

                    	if (query != null) {
                            // The result kind comes from the home interface method, not the bean
                            // method. Set is tested before Collection because every Set is also a
                            // Collection; Enumeration follows, and anything else gives a
                            // single-object finder.
                            Class resultType = o.getHomeInterfaceMethod().getReturnType();
                            
                            boolean enforceDistinct = false;
                            if (Set.class.isAssignableFrom(resultType)) {
                                mopOp = new MOPEjbCMPFindSetOperation(comp, query);
                                enforceDistinct = true;
                            } else if (Collection.class.isAssignableFrom(resultType)) {
                            	mopOp = new MOPEjbCMPFindCollectionOperation(comp, query);
                            } else if (Enumeration.class.isAssignableFrom(resultType)) {
                            	mopOp = new MOPEjbCMPFindEnumerationOperation(comp, query);
                            } else {
                            	mopOp = new MOPEjbCMPFindOperation(comp, query);
                            }
                            
                            // Make sure to enforce spec. regarding set.
                            query.setDistinct(enforceDistinct);

                            // Ensure correct query result type.
                            if (o.isRemoteOperation()) {
                                query.setResultTypeLocal(false);
                            } else {
                                query.setResultTypeLocal(true);
                            }
                    	} else {
                    		// With no query, mopOp stays null, so this finder also gets the
                    		// "Unmatched operation" error below and two errors are recorded for
                    		// it.
                    		error("Did not find query for " + o.getSelector() + " on " + comp.getName(), null);
                    	}
                    }
                } else if (o.isRemoveOperation()) {
                    if (o.getSelector().equals("remove(javax.ejb.Handle)")) {
                    	// Remove by handle
                        mopOp = new MOPEjbHomeRemoveByHandleOperation();
                    } else {
                        // Remove by primary key
                        mopOp = new MOPEjbHomeEntityRemoveByPrimaryKeyOperation();
                    }
                }
            } else {
                if (MOPEjbTimeoutOperation.SELECTOR == o.getSelector()) {
                    mopOp = new MOPEjbTimeoutOperation();
                } else if (o.isBusinessOperation()) {
                    mopOp = new MOPEjbInstanceBusinessOperation();
                } else if (o.isRemoveOperation()) {
                    // The CMP instance remove is bound to the component and also collected in
                    // cmpRemoveOps.
                    mopOp = new MOPEjbCMPRemoveOperation(comp);
                    cmpRemoveOps.add(mopOp);
                }
            }

            // Same rule as for BMP: matched operations are copied back and given a strategy,
            // unmatched ones are only recorded.
            if (mopOp != null) {
                copyOperationProperties(o, mopOp);
                assignTxStrategy(mopOp);
            } else {
                error("Unmatched operation " + o.getSelector(), null);
            }
        }

        // Setup all cmp-fields.
        CMPField[] fields = comp.getCMPFields();
        // fieldIdx is the position in the CMP field array. It is passed to the get and set
        // handlers and matches the order of the addPersistentField calls, so handler n and
        // persistent field n refer to the same field.
        for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++) {
            String fieldName = fields[fieldIdx].getName();
            Class  fieldType = fields[fieldIdx].getType();

            if (log.isDebugEnabled())
                log.debug("Adding CMP field \"" + fieldName + "\": " + fieldType);

            comp.addPersistentField(fieldName, fieldType);

            // CMP 1.x beans must expose a public field of the same name, since Class.getField
            // finds only public fields, inherited ones included. If none exists an error is
            // recorded.
            if (EjbCmpEntityComponent.CMP_VERSION_1.equals(comp.getCMPVersion())) {
                try {
                    Field field = comp.getImplementationClass().getField(fieldName);
                    comp.addCMP1_1Field(field);
                } catch(NoSuchFieldException e) {
                    error("Could not get CMP 1.x field \"" + fieldName + "\" on " +
                            comp.getImplementationClass(), null);
                }
            } else {
                // Convert first letter of field name to upper-case.
                String getMethodName = "get" + StringUtil.capitalize(fieldName);
                // Example: field "orderId" with type Long needs getOrderId() and setOrderId(Long).
                // The setter must take exactly the declared field type.
                String setMethodName = "set" + StringUtil.capitalize(fieldName);

                // Try to find matching getter-method.
                try {
                    // Class.getMethod finds only public methods, inherited ones included.
                    Method getMethod = comp.getImplementationClass().getMethod(getMethodName);

                    CMPGetHandler getHandler = new CMPGetHandler(new MethodRef(getMethod), fieldIdx);
                    comp.addMethodHandler(getHandler);
                } catch(NoSuchMethodException e) {
                    String mes = comp.getImplementationClass() + " does not implement " +
                        getMethodName + "()";
                    // A missing accessor for the field named AUTO_PK is logged only at debug
                    // level. For any other field it is a warning but is not recorded with error().
                    if (fieldName.equals("AUTO_PK")) {
                        log.debug(mes);
                    } else {
                        log.warn(mes);
                    }
                }

                // Try to find matching setter-method.
                try {
                    java.lang.reflect.Method setMethod =
                        comp.getImplementationClass().getMethod(setMethodName, new Class[] { fieldType });

                    CMPSetHandler setHandler = new CMPSetHandler(new MethodRef(setMethod), fieldIdx);
                    comp.addMethodHandler(setHandler);
                } catch(NoSuchMethodException e) {
                    String mes = comp.getImplementationClass() + " does not implement " +
                        setMethodName + "()";
                    if (fieldName.equals("AUTO_PK")) {
                        log.debug(mes);
                    } else {
                        log.warn(mes);
                    }
                }
            }
        }

        // Setup select-query methods
        Query[] queries = (Query[])comp.selectModelElements(new TypePredicate(Query.class), new Query[0]);

        for (int i = 0; i < queries.length; i++) {
            Method queryMethod = queries[i].getQueryMethod();

            // Queries with no query method are skipped.
            if ((queryMethod != null) && queryMethod.getName().startsWith("ejbSelect")) {
                MethodRef methodRef = new MethodRef(queryMethod);

                Class returnType = queryMethod.getReturnType();

                // if return-type is a set then distinguish
                queries[i].setDistinct(Set.class.isAssignableFrom(returnType));

                if (log.isDebugEnabled())
                    log.debug("Setting select method: " + queryMethod);

                CMPSelectHandler selectHandler;

                // Set is tested before Collection for the same reason as with finders; any other
                // return type gets the single-value select handler.
                if (Set.class.isAssignableFrom(returnType)) {
                    selectHandler = new CMPSelectSetHandler(comp, methodRef, (MOPQuery)queries[i]);
                } else if (Collection.class.isAssignableFrom(returnType)) {
                    selectHandler = new CMPSelectCollectionHandler(comp, methodRef, (MOPQuery)queries[i]);
                } else {
                    selectHandler = new CMPSelectHandler(comp, methodRef, (MOPQuery)queries[i]);
                }

                comp.addMethodHandler(selectHandler);
            }
        }

        // Every relationship role in which this component takes part; each gets a relation view
        // below, with or without accessor handlers.
        EjbRelationshipRole[] roles = comp.getEjbRelationshipRoles();
        ArrayList componentViews = new ArrayList();

        if (log.isDebugEnabled())
            log.debug("Found " + roles.length + " roles for component " + comp.getName());

        // Setup CMR access for all implemented methods.
        for (int i = 0; i < roles.length; i++) {
            if (log.isDebugEnabled())
                log.debug("Checking for CMR field for role " + roles[i].getName() + " in relation " + roles[i].getOwner().getName());

            String fieldName = roles[i].getFieldName();

            Method getMethod = null;
            Method setMethod = null;

            if (log.isDebugEnabled())
                log.debug("CMR field " + fieldName);

            // A role with no CMR field name still gets a relation view but no handlers. The setter
            // is looked up with the getter's return type, so a missing getter also prevents the
            // setter lookup; the catch tells which one failed by whether getMethod was found.
            if (fieldName != null) {
                String getMethodName = "get" + StringUtil.capitalize(fieldName);
                String setMethodName = "set" + StringUtil.capitalize(fieldName);

                try {
                    getMethod = comp.getImplementationClass().getMethod(getMethodName);
                    setMethod = comp.getImplementationClass().getMethod(setMethodName, new Class[] { getMethod.getReturnType() });
                } catch(NoSuchMethodException e) {
                    if (getMethod == null) {
                        log.warn(comp.getImplementationClass() + " does not implement " +
                            getMethodName + "()");
                    } else {
                        log.warn(comp.getImplementationClass() + " does not implement " +
                            setMethodName + "(" + getMethod.getReturnType().getName() + ")");
                    }
                }
            }

            // The role's owner is its relation, whose representation supplies the mono or multi
            // view for this side.
            EjbRelation relation = (EjbRelation)roles[i].getOwner();
            EjbRelationshipRole other = roles[i].getOppositeRole();

            // The opposite role's multiplicity decides the view. If the other side is ONE
            // (compared ignoring case), this instance refers to at most one bean and gets a mono
            // view with single-value handlers. Otherwise it gets a multi view with collection
            // handlers.
            if (other.getMultiplicity().equalsIgnoreCase(EjbRelationshipRole.MULTIPLICITY_ONE)) {
            	// If opposite role is multiplicity ONE, then we can access the relation using a Mono-
            	// view on the current component instance.
                MonoRelationView relationView = ((ContainerRelationRep)relation.getRepresentation()).
                    getMonoView(roles[i]);
                // Views are appended in role order, and the array stored on the component keeps
                // that order.
                componentViews.add(relationView);

                if (getMethod != null) {
                    comp.addMethodHandler(new CMRGetOneHandler(new MethodRef(getMethod), relationView));
                }
                if (setMethod != null) {
                    comp.addMethodHandler(new CMRSetOneHandler(new MethodRef(setMethod), relationView));
                }
            } else {
            	// Otherwise use a Multi-view on the current component instance.
                MultiRelationView relationView = ((ContainerRelationRep)relation.getRepresentation()).
                    getMultiView(roles[i]);
                // Added even when neither accessor exists, so the relation is still maintained
                // through the view.
                componentViews.add(relationView);

                if (getMethod != null) {
                    comp.addMethodHandler(new CMRGetCollectionHandler(new MethodRef(getMethod), relationView));
                }
                if (setMethod != null) {
                    comp.addMethodHandler(new CMRSetCollectionHandler(new MethodRef(setMethod), relationView));
                }
            }
        }

        // Save relation views for later use by CMP subsystem.
        comp.setRelationViews((RelationView[])componentViews.toArray(new RelationView[0]));
    }

    /**
     * Setup features common for all session-beans.
     *
     * @param comp The session component to setup.
     * @param operations A list of operations for this component.
     */
    private void setupSessionComponent(MOPEjbSessionComponent comp, EjbOperation[] operations) {
        // Session beans get the same EJB-object/home API operations as entities, plus
        // setSessionContext, activate and passivate callbacks. They get a session-specific
        // getPrimaryKey and no unsetContext callback.
        MOPEjbInstanceAPICallbackOperation op = null;
        op = new MOPEjbSetSessionContextOperation();
        op.setName("setSessionContext");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbSetSessionContextOperation(op);

        op = new MOPEjbActivateOperation();
        op.setName("ejbActivate");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbActivateOperation(op);

        op = new MOPEjbPassivateOperation();
        op.setName("ejbPassivate");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbPassivateOperation(op);

        MOPEjbSessionGetPrimaryKeyOperation pkOp = new MOPEjbSessionGetPrimaryKeyOperation();
        pkOp.setName("getPrimaryKey");
        pkOp.setEjbComponent(comp);
        comp.addModelElement(pkOp);
        assignTxStrategy(pkOp);

        MOPEjbHomeAPIOperation homeApiOp = new MOPEjbHomeGetEJBMetaDataOperation();
        homeApiOp.setName("getEJBMetaData");
        homeApiOp.setEjbComponent(comp);
        comp.addModelElement(homeApiOp);
        assignTxStrategy(homeApiOp);

        MOPEjbIsIdenticalOperation identicalOp = new MOPEjbIsIdenticalOperation();
        identicalOp.setName("isIdentical");
        identicalOp.setEjbComponent(comp);
        comp.addModelElement(identicalOp);
        assignTxStrategy(identicalOp);

        MOPEjbIsIdenticalLocalOperation identicalLocalOp = new MOPEjbIsIdenticalLocalOperation();
        identicalLocalOp.setName("isIdentical");
        identicalLocalOp.setEjbComponent(comp);
        comp.addModelElement(identicalLocalOp);
        assignTxStrategy(identicalLocalOp);

        homeApiOp = new MOPEjbHomeGetHomeHandleOperation();
        homeApiOp.setName("getHomeHandle");
        homeApiOp.setEjbComponent(comp);
        comp.addModelElement(homeApiOp);
        assignTxStrategy(homeApiOp);

        MOPEjbGetEJBHomeOperation getEjbHomeOp = new MOPEjbGetEJBHomeOperation();
        getEjbHomeOp.setName("getEJBHome");
        getEjbHomeOp.setEjbComponent(comp);
        comp.addModelElement(getEjbHomeOp);
        assignTxStrategy(getEjbHomeOp);

        MOPEjbGetEJBLocalHomeOperation getEjbHomeLocalOp = new MOPEjbGetEJBLocalHomeOperation();
        getEjbHomeLocalOp.setName("getEJBLocalHome");
        getEjbHomeLocalOp.setEjbComponent(comp);
        comp.addModelElement(getEjbHomeLocalOp);
        assignTxStrategy(getEjbHomeLocalOp);

        MOPEjbGetHandleOperation getHandleOp = new MOPEjbGetHandleOperation();
        getHandleOp.setName("getHandle");
        getHandleOp.setEjbComponent(comp);
        comp.addModelElement(getHandleOp);
        assignTxStrategy(getHandleOp);

        // afterCompletion is added only for stateful beans whose class implements
        // SessionSynchronization. It is given no name and no transaction strategy.
        if (comp instanceof MOPEjbStatefulSessionComponent) {
            if (SessionSynchronization.class.isAssignableFrom(comp.getImplementationClass())) {
                MOPEjbAfterCompletionOperation afterCompletionOp = new MOPEjbAfterCompletionOperation();
                afterCompletionOp.setEjbComponent(comp);
                comp.addModelElement(afterCompletionOp);

                MOPEjbStatefulSessionComponent sscomp = (MOPEjbStatefulSessionComponent)comp;
                sscomp.setMOPEjbAfterCompletionOperation(afterCompletionOp);
            }
        }

        for (int n = 0; n < operations.length; n++) {
            EjbOperation o = operations[n];

            MOPEjbOperation mopOp = null;

            // Only create and remove are matched on the home side; a home business or finder
            // operation on a session bean falls through and is recorded as unmatched.
            if (o.isHomeOperation()) {
                // The attribute is forced to UNSPECIFIED on the original operation before it is
                // copied, so assignTxStrategy picks the unspecified strategy, unless the bean
                // manages its own transactions, which takes precedence.
                if (o.isCreateOperation()) {
                    // Create operations for session components always use the
                    // unspecified tx-attribute.
                    o.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);

                    mopOp = new MOPEjbSessionCreateOperation();
                } else if (o.isRemoveOperation()) {
                	// Remove operations for session components always use the
                	// unspecified tx-attribute.
                    o.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);

                    if (o.getSelector().equals("remove(javax.ejb.Handle)")) {
                        mopOp = new MOPEjbHomeRemoveByHandleOperation();
                    } else {
                        mopOp = new MOPEjbHomeSessionRemoveByPrimaryKeyOperation();
                    }
                }
            } else {
                // Timeout is again tested before business, as for entities.
                if (MOPEjbTimeoutOperation.SELECTOR == o.getSelector()) {
                    mopOp = new MOPEjbTimeoutOperation();
                } else if (o.isBusinessOperation()) {
                    mopOp = new MOPEjbInstanceBusinessOperation();
                } else if (o.isRemoveOperation()) {
                    // Instance remove on a session bean is also forced to UNSPECIFIED, whatever
                    // the descriptor declared.
                    o.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);

                    // Stateless and stateful beans get different remove operations, since removal
                    // acts on different kinds of instance.
                    if (comp.isStateless()) {
                        mopOp = new MOPEjbStatelessSessionRemoveOperation();
                    } else {
                        mopOp = new MOPEjbStatefulSessionRemoveOperation();
                    }
                }
            }

            if (mopOp != null) {
                copyOperationProperties(o, mopOp);
                assignTxStrategy(mopOp);
            } else {
                error("Unmatched operation " + o.getSelector(), null);
            }
        }
    }

    /**
     * Adds setMessageDrivenContext and a create operation, then one onMessage-style operation for
     * each method of the messaging type that has a declared operation, plus any declared timeout.
     * Message delivery is not started here: if the MOP offers a messaging provider for the
     * resource adapter and messaging type, registration is queued for postInstall().
     */
    private void setupMDBComponent(MOPEjbMDBComponent comp, EjbOperation[] operations) {
    	if (log.isDebugEnabled())
    		log.debug("setupMDBComponent: " + comp);
    	
        MOPEjbSetMessageDrivenContextOperation op = null;
        op = new MOPEjbSetMessageDrivenContextOperation();
        op.setName("setMessageDrivenContext");
        op.setEjbComponent(comp);
        comp.addModelElement(op);
        comp.setMOPEjbSetMessageDrivenContextOperation(op);

        MOPEjbMDBCreateOperation createOP = null;
        try {
            // The constructor is given the implementation class. An IllegalArgumentException from
            // it is recorded and setup continues without a create operation.
            createOP = new MOPEjbMDBCreateOperation(comp.getImplementationClass());
            createOP.setEjbComponent(comp);
            createOP.setName("create");
            comp.addModelElement(createOP);
            comp.setCreateOperation(createOP);
        } catch(IllegalArgumentException e) {
            error("Unable to locate ejbCreate() method on " +
                    "MessageDrivenBean <name=" + comp.getName() + ", impl-class=" +
                    comp.getImplementationClass() + ">", e);
        }

        Class messagingType = comp.getMessagingType();

        // Class.getMethods returns public methods, inherited ones included. Methods declared by
        // Object are filtered out below.
        Method[] messagingMethods = messagingType.getMethods();

        for (int x = 0; x < messagingMethods.length; x++) {
            Class declaringClass = messagingMethods[x].getDeclaringClass();
            if (declaringClass != Object.class) {
                // Add method as operation to the component
                String selector = MethodUtil.createMethodSelector(messagingMethods[x]);

                EjbOperation o = null;
                for (int i = 0; i < operations.length; i++) {
                    if (selector.equals(operations[i].getSelector())) {
                        o = operations[i];
                        break;
                    }
                }

                // A listener method without a declared operation is logged at error level but not
                // passed to error(), so it does not count as an install failure.
                if (o == null) {
                	log.error("message driven bean "+comp + " has no operation for " + selector);
                } else {
                    MOPEjbMDBOnMessageOperation onMessageOp = new MOPEjbMDBOnMessageOperation(selector);

                    // When no attribute was declared, bean-managed MDBs default to NOT_SUPPORTED
                    // and container-managed ones to REQUIRED. The default is written into the
                    // original operation so that the copy below carries it.
                    if (o.getTransactionAttribute() == null) {
                        // Default tx-attribute depends on the transaction type.
                        if (comp.getTransactionType() == EjbMessageDrivenComponent.TX_TYPE_BEAN) {
                            o.setTransactionAttribute(EjbOperation.TX_ATTR_NOT_SUPPORTED);
                        } else {
                            o.setTransactionAttribute(EjbOperation.TX_ATTR_REQUIRED);
                        }
                    }

                    copyOperationProperties(o, onMessageOp);
                    assignTxStrategy(onMessageOp);
                }
            }
        }

        // Timeout operations are found in a separate pass over all declared operations, so they
        // are installed whether or not the messaging type declares them.
        for (int i = 0; i < operations.length; i++) {
            if (MOPEjbTimeoutOperation.SELECTOR.equals(operations[i].getSelector())) {
                EjbOperation timeout = operations[i];
                MOPEjbTimeoutOperation timeoutOp = new MOPEjbTimeoutOperation();
                copyOperationProperties(timeout, timeoutOp);
                assignTxStrategy(timeoutOp);
            }
        }

        // Install any message-pump

        // Name of the resource adapter delivering the inbound messages.
        String resourceAdapter = comp.getResourceAdapterName();
        
        // Get hold of an inbound-messaging-provider that can provide
        // runtime-service for the specified messaging-source.
        final InboundMessagingProvider provider =
        	mop.getMessagingProvider(resourceAdapter, messagingType);

        // Without a provider the MDB is installed but never registered for delivery, and no error
        // is recorded.
        if (provider == null) {
            return;
        }

        // Create inbound invocation-block factory.
        final InvocationBlockFactory factory =
        	new InvocationBlockFactory() {
        		// Classes for inbound invocations are resolved through the container's loader, the
        		// same one used during setup.
        		public ClassLoader getClassLoader() {
        			return mop.ejbContainer.getClassLoader();
        		}
        		// Selectors are built the same way as in the matching loop above and interned, so
        		// equal selectors share one String instance.
        		public Object getSelector(Class type, Method operation) {
        			return MethodUtil.createMethodSelector(operation).intern();
        		}
        		public InvocationBlock createInvocationBlock(ObjectID id, Object selector) {
                    // The inbound object ID is decoded back into the MOP's EJB ID, and a MOP
                    // invocation block is created with false as its third argument.
                    DefaultEjbID ejbid = mop.decodeEjbID(id);

                    return mop.new MOPEjbInvocationBlock(ejbid, (String)selector, false);
        		}
        		// Whether an inbound call needs a transaction is decided by the MOP from the ID
        		// and selector.
        		public boolean requiresTransaction(ObjectID id, Object selector) throws NoSuchMethodException {
        			return mop.requiresTransaction(id, selector);
                }

                /**
                 * Incoming messages are not redirected.
                 */
        		public ObjectID preinvoke(ObjectID id) throws RedirectException {
                    // The ID is returned unchanged, so delivery always targets the ID it arrived
                    // with.
                    return id;
                }
        	};
        	
        // Captured as final locals so the deferred job below can read them after this method
        // returns.
        final MessageDestination dest = comp.getMessageDestination();
        // Example: a container-managed MDB registers as transacted (true); a bean-managed one as
        // false.
        final boolean transacted = comp.getTransactionType() != EjbMessageDrivenComponent.TX_TYPE_BEAN;

        // Register the MDB with the messaging provider once the install-process is done.
        postInstall.add(new Runnable() {
        	// Runs only when postInstall() is called, after install() has finished, so every home
        	// is already published. The returned terminator is kept so uninstall() can revoke the
        	// registration; a failure is recorded and no terminator is kept.
        	public void run() {
        		try {
        			InboundMessagingTerminator terminator =
        				provider.registerMessageDrivenBean(
        			            mop.createSessionInstanceID(comp),
        			            factory,
        			            transacted,
        			            dest.getJndiName(),
        			            comp.getResourceAdapterPrincipal(),
        			            comp.getResourceAdapterPassword(),
        			            comp.getActivationConfig()
        			        );
        			terminators.add(terminator);
            	} catch (Exception e) {
            		error("Failed to set up message driven bean <ejb-name=" + comp.getName() + ", " +
                        "impl-class=" + comp.getImplementationClass().getName() + ">: " + e.getMessage(), e);
            	}
            }
        });
    }

    private void setupStatelessSessionComponent(MOPEjbStatelessSessionComponent comp) {
        try {
            // The default instance ID has primary key 0L. A remote stub for it is created only
            // when a remote interface exists, and a failure is logged without being recorded by
            // error().
            EjbID id = new DefaultEjbID(comp, 0L, 0); // Default instance

            // Create stub for the default instance.
			if (comp.getRemoteInterfaceClass() != null) {
				mop.createStub(id, comp.getRemoteInterfaceClass());
			}
        } catch (Exception e) {
        	log.error("unable to bind instance stub", e);
        }
    }

    @SuppressWarnings("unused")
	private void setupStatefulSessionComponent(MOPEjbStatefulSessionComponent comp) {
    }

    @SuppressWarnings("unused")
	private void setupFindQuery(MOPEjbCmpEntityComponent comp) {
    	
    }

    @SuppressWarnings("unused")
	private void setupSelectQuery(MOPEjbCmpEntityComponent comp) {
    	
    }

    /**
     * Copies the descriptor data onto the MOP operation and then adds it to the source operation's
     * component. This re-add is what restores the operations removed in install(). addModelElement
     * comes last, so if any copy step throws, the error is recorded and the operation is not
     * added.
     */
    private void copyOperationProperties(EjbOperation from, MOPEjbOperation to) {
        try {
            EjbComponent comp = from.getEjbComponent();

            to.setName(from.getName());
            to.setDescription(from.getDescription());
            to.setEjbComponent(comp);
            to.setSelector(from.getSelector());
            // The attribute is copied before the callers run assignTxStrategy, which reads it from
            // this object; swapping those two calls would select a strategy from an attribute not
            // yet set.
            to.setTransactionAttribute(from.getTransactionAttribute());
            to.setSecurityRoles(from.getSecurityRoles());
            to.setMethod(from.getMethod());
            to.setHomeInterfaceMethod(from.getHomeInterfaceMethod());
            to.setRemoteOperation(from.isRemoteOperation());
            to.setExcluded(from.isExcluded());

            comp.addModelElement(to);
        } catch(Exception e) {
            error("Failed to assign properties to MOPEjbOperation", e);
        }
    }

    /**
     * Bean-managed session and message-driven components always get the bean-managed strategy,
     * whatever attribute is declared. Entities and container-managed beans get a strategy chosen
     * by their attribute. An attribute matching none of the seven constants falls back to Required
     * and is logged only at debug level.
     */
    private void assignTxStrategy(MOPEjbOperation op) {
        EjbComponent c = op.getEjbComponent();

        // Bean-Managed Tx ?
        if (c.isSessionComponent()) {
            EjbSessionComponent sc = (EjbSessionComponent)c;
            if (sc.getTransactionType() == EjbSessionComponent.TX_TYPE_BEAN) {
                op.setTxStrategy(mop.txController.getBeanManagedTxStrategy());
                return;
            }
        } else if (c.isMessageDrivenComponent()) {
            EjbMessageDrivenComponent sc = (EjbMessageDrivenComponent)c;
            if (sc.getTransactionType() == EjbMessageDrivenComponent.TX_TYPE_BEAN) {
                op.setTxStrategy(mop.txController.getBeanManagedTxStrategy());
                return;
            }
        }

        // Container Managed Tx.
        String txAttribute = op.getTransactionAttribute();

        if (EjbOperation.TX_ATTR_NOT_SUPPORTED == txAttribute) {
            op.setTxStrategy(mop.txController.getNotSupportedTxStrategy());
        } else if (EjbOperation.TX_ATTR_SUPPORTS == txAttribute) {
            op.setTxStrategy(mop.txController.getSupportsTxStrategy());
        } else if (EjbOperation.TX_ATTR_REQUIRED == txAttribute) {
            op.setTxStrategy(mop.txController.getRequiredTxStrategy());
        } else if (EjbOperation.TX_ATTR_REQUIRES_NEW == txAttribute) {
            op.setTxStrategy(mop.txController.getRequiresNewTxStrategy());
        } else if (EjbOperation.TX_ATTR_MANDATORY == txAttribute) {
            op.setTxStrategy(mop.txController.getMandatoryTxStrategy());
        } else if (EjbOperation.TX_ATTR_NEVER == txAttribute) {
            op.setTxStrategy(mop.txController.getNeverTxStrategy());
        } else if (EjbOperation.TX_ATTR_UNSPECIFIED == txAttribute) {
            op.setTxStrategy(mop.txController.getUnspecifiedTxStrategy());
        } else {
            log.debug("Unknown tx-attribute=" + txAttribute + " on " +
                    "<ejb-name=" + op.getEjbComponent().getName() + ", " +
                    "impl-class=" + op.getEjbComponent().getImplementationClass() + ">." +
                    op.getSelector() + " using Required");
            // The fallback used for any attribute not matched above, so every operation passed
            // here ends up with some strategy.
            op.setTxStrategy(mop.txController.getRequiredTxStrategy());
        }
    }

    /**
     * A home is bound only if its interface class exists. A present interface with a missing or
     * empty JNDI name is recorded as an error. The clustered stub is bound instead of the plain
     * remote stub only when the cluster manager is active and the component is clustered.
     */
    private void publishHomeInGlobalJNDI(MOPEjbComponent cmp) {
        if (cmp.getHomeInterfaceClass() != null) {
            if (cmp.getHomeJndiName() != null && !"".equals(cmp.getHomeJndiName())) {
                if (log.isDebugEnabled())
                    log.debug("Publish (remote) home for " + cmp.getName()
                            + " --> '" + cmp.getHomeJndiName() + "' :"
                            + " homeInterface=" + cmp.getHomeInterfaceClass().getName());

                try {
                    if (mop.clusterManager.isActive() && cmp.isClustered()) {
                        namingService.cossBind(cmp.getHomeJndiName(), cmp.getClusteredHomeStub());
                    } else {
                        namingService.cossBind(cmp.getHomeJndiName(), cmp.getEjbHomeObject());
                    }
                } catch (Exception e) {
                    error("Unable to bind remote home for component " +
                            "<ejb-name=" + cmp.getName() + ", impl-class=" +
                            cmp.getImplementationClass().getName() + " to JNDI name \"" +
                            cmp.getHomeJndiName() + "\"", e);
                }
            } else {
                error("No JNDI name set for component <ejb-name=" + cmp.getName() +
                		", impl-class=" + cmp.getImplementationClass().getName(), null);
            }
        }
        // The local-home JNDI name is built in setupCommonFeatures, so it is missing here only if
        // that step returned early.
        if (cmp.getLocalHomeInterfaceClass() != null) {
            if (cmp.getLocalHomeJndiName() != null && !"".equals(cmp.getLocalHomeJndiName())) {
                if (log.isDebugEnabled())
                    log.debug("Publish (local) home for " + cmp.getName() +
                            " --> '" + cmp.getLocalHomeJndiName() + "' :" +
                            " homeInterface=" + cmp.getLocalHomeInterfaceClass().getName());

                try {
                    namingService.cossBind(cmp.getLocalHomeJndiName(), cmp.getEjbLocalHomeObject());
                } catch (Exception e) {
                    error("Unable to bind local home for component " +
                            "<ejb-name=" + cmp.getName() + ", impl-class=" +
                            cmp.getImplementationClass().getName() + " to JNDI name \"" +
                            cmp.getLocalHomeJndiName() + "\"", e);
                }
            } else {
                error("No JNDI name set for component <ejb-name=" + cmp.getName() +
                		", impl-class=" + cmp.getImplementationClass().getName(), null);
            }
        }
    }

    /**
     * Starts a fresh error collector, revokes every MDB registration made by postInstall(), then
     * unbinds the remote and local homes of every component. Each failure is recorded and the loop
     * continues.
     */
    void uninstall() {
        reset();

        // Revoke all message-driven-bean terminators.
    	for (int i=0; i<terminators.size(); i++) {
    		InboundMessagingTerminator term = (InboundMessagingTerminator) terminators.get(i);
    		try {
    			// Revocation comes before unbinding, so message delivery to the beans is withdrawn
    			// first.
    			term.revokeRegistration();
    		} catch (Exception ex) {
    			error("unable to revoke MDB activation", ex);
    		}
    	}
    	
        // The component list is recomputed from the MOP's current jars rather than reusing the
        // list from install().
        MOPEjbComponent[] components = getComponents();

        for (int n = 0; n < components.length; n++) {
            MOPEjbComponent cmp = components[n];

            if (log.isDebugEnabled())
                log.debug("looking at " + cmp.getName());

            // Mirrors the publish conditions, but a missing or empty JNDI name is skipped silently
            // here instead of being recorded.
            if (cmp.getHomeInterfaceClass() != null) {
                if (cmp.getHomeJndiName() != null && !"".equals(cmp.getHomeJndiName())) {
                    if (log.isDebugEnabled())
                        log.debug("Unbinding remote home for " +
                                "<ejb-name=" + cmp.getName() + ", " +
                                "impl-class=" + cmp.getImplementationClass().getName() + " --> " +
                                cmp.getHomeJndiName());

                    try {
                        namingService.cossUnbind(cmp.getHomeJndiName());
                    } catch (Exception e) {
                        error("Failed to unbind remote home for <ejb-name=" + cmp.getName() +
                        		", impl-class" + cmp.getImplementationClass().getName() + ">", e);
                    }
                }
            }
            if (cmp.getLocalHomeInterfaceClass() != null) {
                if (cmp.getLocalHomeJndiName() != null && !"".equals(cmp.getLocalHomeJndiName())) {
                    if (log.isDebugEnabled())
                        log.debug("Unbinding local home for " +
                                "<ejb-name=" + cmp.getName() + ", " +
                                "impl-class=" + cmp.getImplementationClass() + " --> " +
                                cmp.getLocalHomeJndiName());

                    try {
                        namingService.cossUnbind(cmp.getLocalHomeJndiName());
                    } catch (Exception e) {
                        error("Failed to unbind local home for <ejb-name=" + cmp.getName() +
                        		", impl-class=" + cmp.getImplementationClass().getName() + ">", e);
                    }
                }
            }
        }
    }

    /**
     * Create java:comp/env for MOPEjbComponent.
     */
    private void createJavaCompEnv(MOPEjbComponent cmp) {
        // The context is stored on the component before the UserTransaction is bound, so if
        // binding fails the component still keeps its context and only the error is recorded.
        try {
            // Create java:comp/env for the component.
            Context ctx = namingService.createJavaCompEnv(cmp);

            cmp.setJavaCompContext(ctx);

            // UserTransaction is bound only for session or message-driven components with
            // bean-managed transactions; entities and container-managed beans never get it.
            if ((cmp.isSessionComponent() &&
            		((EjbSessionComponent)cmp).getTransactionType().equals(EjbSessionComponent.TX_TYPE_BEAN))
            	|| (cmp.isMessageDrivenComponent() &&
            			((EjbMessageDrivenComponent)cmp).getTransactionType().equals(EjbMessageDrivenComponent.TX_TYPE_BEAN))) {
                if (log.isDebugEnabled()) {
                    log.debug("Binding UserTransaction for component " + cmp.getName());
                }

                Util.jndiBind(ctx, "java:comp/UserTransaction",
                		mop.getComponentTransactionManager().getUserTransaction());
            }
        } catch (Exception e) {
            error("Unable to create java:comp/env for component <name=" + cmp.getName() +
                    ", impl-class=" + cmp.getImplementationClass().getName(), e);
        }
    }

    /**
     * Returns all MOPEjbComponent's in the MetaModel.
     *
     * @return An array with component(s).
     */
    private MOPEjbComponent[] getComponents() {
        // Components are gathered jar by jar in the iteration order of mop.ejbJars, and within a
        // jar in the order the type selection returns them.
        ArrayList al = new ArrayList();

        for (Iterator i = mop.ejbJars.iterator(); i.hasNext(); ) {
            EjbJar ejbJar = (EjbJar)i.next();

            ModelElement[] componentNodes = ejbJar.selectModelElements(new TypePredicate(MOPEjbComponent.class));
            for (int n = 0; n < componentNodes.length; n++) {
                al.add(componentNodes[n]);
            }
        }

        // An empty array is returned when no jar holds a MOPEjbComponent, and every loop in
        // install() and uninstall() then does nothing.
        MOPEjbComponent[] result = new MOPEjbComponent[al.size()];

        al.toArray(result);

        return result;
    }

    /**
     * Returns all the EjbOperation children of a component and removes
     * them from the component.
     */
    private EjbOperation[] fetchAndRemoveOperations(MOPEjbComponent comp) {
        // The array is taken before the removals, so it still holds every operation after the
        // component has been emptied of them.
        EjbOperation[] result = comp.getOperations();

        for (int n = 0; n < result.length; n++) {
            comp.removeModelElement(result[n]);
        }

        return result;
    }
}
