/*
 * Gives kernlets a base that obtains container services from the enclosing BeanContextServices on
 * first use and keeps them in protected fields for later calls. The service getters share one
 * pattern: when the field is null they ask the enclosing context for the service class, register
 * this kernlet as the revocation listener, and log a TooManyListenersException instead of throwing
 * it. serviceRevoked and releaseServices clear those fields, so the next getter call requests the
 * service again. The init, start, stop and destroy hooks push this kernlet onto BeanContextCurrent
 * before the phase and pop it after, so each before call needs its matching after call. configure
 * stores the preferences and then hands off to doConfigure.
 */
package com.obnefen.eas.util;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.AbstractKernlet;
import com.obnefen.kernlet.Kernel;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.util.BeanContextCurrent;
import com.obnefen.util.ThreadPool;

import java.beans.beancontext.BeanContextServices;
import java.util.TooManyListenersException;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

public class AbstractEASKernlet extends AbstractKernlet
{
    private static final Category log = Category.getInstance(AbstractEASKernlet.class);

    /**
     * Holds the full class name of the runtime subclass, set at construction; getShortName returns
     * this value as it is unless a subclass assigns another one.
     */
    protected String    shortname                   = getClass().getName();
    protected NamingService namingService;
    protected OrbService orbService;
    protected ThreadPool        threadpool;
    protected RepositoryService repositoryService;
    protected J2EEManagementService j2eeManagementService;
    protected ServerBus         serverBus;

    protected EjbTimerService ejbTimerService;
    AuthorizationService        authorizationService;
    protected ObnefenPreferences preferences;

    protected TransactionManager transactionManager;
    protected UserTransaction userTransaction;



    public String getShortName()
    {
        return shortname;
    }

    /**
     * Returns the cached naming service, or asks the enclosing context for it when none is held.
     * If the context provides nothing, the field stays null and the next call asks again; the same
     * holds for the other service getters below.
     */
    protected NamingService getNamingService()
    {
        if (namingService == null) {
            // The enclosing bean context is cast to BeanContextServices, so these getters rely on
            // the kernlet sitting inside a context that offers services.
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = NamingService.class;
                // The null selector asks for the default provider, and passing this kernlet as the
                // last argument registers it as the listener for revocation of this service.
                namingService = (NamingService) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            } catch (TooManyListenersException ex) {
                // The failure is only logged, and the method then returns null rather than
                // throwing.
                log.error("getNamingService", ex);
            }
        }
        return namingService;
    }

    protected OrbService getOrbService()
    {
        if (orbService == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = OrbService.class;
                orbService = (OrbService) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            } catch (TooManyListenersException ex) {
                log.error("getOrbService", ex);
            }
        }
        return orbService;
    }

    /**
     * Looks up the thread pool service once, with serviceName as the provider selector. Once a
     * pool is cached it is returned for any later name, so getThreadPool("a") followed by
     * getThreadPool("b") returns the pool chosen for "a".
     */
    protected ThreadPool getThreadPool(String serviceName)
    {
        if (threadpool == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = ThreadPoolService.class;
                threadpool = (ThreadPool) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        serviceName, this);
            } catch (TooManyListenersException ex) {
                log.error("getThreadPool", ex);
            }
        }
        return threadpool;
    }

    protected TransactionManager getTransactionManager()
    {
        if (transactionManager == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = TransactionManager.class;
                transactionManager = (TransactionManager) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover TransactionManager", ex) ;
            }
        }

        return transactionManager ;
    }

    /**
     * Returns a lazy binding when not asked to look up the UserTransaction
     * service directly.
     */
    protected UserTransaction getUserTransaction(boolean direct)
    {
        // The direct/indirect choice is made only while nothing is cached; once a direct call has
        // stored a UserTransaction, every later call returns it whatever direct is.
        if (userTransaction == null) {
            // Without direct, no lookup happens: a new UserTransactionBinding wrapping this
            // kernlet is returned on each call and the field stays null.
            if (!direct) return new UserTransactionBinding(this);
            // The null check is repeated inside the lock, so a direct caller that waited for the
            // lock does not repeat a lookup that another thread has already stored.
            synchronized (this) {
                if (userTransaction == null) {
                    BeanContextServices services = (BeanContextServices) getBeanContext();
                    try {
                        Object       serviceRequestor = new Object();
                        final Class serviceClass = UserTransaction.class;
                        userTransaction = (UserTransaction) services.getService(this,
                                serviceRequestor,
                                serviceClass,
                                null, this);
                    }
                    catch (TooManyListenersException ex) {
                        log.error("Unable to discover UserTransaction", ex) ;
                    }
                }
            }
        }

        return userTransaction ;
    }

    protected RepositoryService getRepositoryService()
    {
        if (repositoryService == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = RepositoryService.class;
                repositoryService = (RepositoryService) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover RepositoryService", ex) ;
            }
        }

        return repositoryService ;
    }

    protected J2EEManagementService getJ2EEManagementService()
    {
        if (j2eeManagementService == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = J2EEManagementService.class;
                j2eeManagementService = (J2EEManagementService) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover J2EEManagementService", ex) ;
            }
        }

        return j2eeManagementService ;
    }

    protected ServerBus
    getServerBus()
    {
        if (serverBus == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = ServerBus.class;
                serverBus = (ServerBus) services.getService(this,
                                                            serviceRequestor,
                                                            serviceClass,
                                                            null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover ServerBus", ex) ;
            } 
        }
        
        return serverBus ;
    }

    protected EjbTimerService
    getEjbTimerService()
    {
        if (ejbTimerService == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();
            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = EjbTimerService.class;
                ejbTimerService = (EjbTimerService) services.getService(this,
                                                            serviceRequestor,
                                                            serviceClass,
                                                            null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover EjbTimerService", ex) ;
            }
        }

        return ejbTimerService ;
    }

    /**
     * Unlike the other service getters this one is public, so code outside the subclass hierarchy
     * and package can obtain the authorization service through a kernlet.
     */
    public AuthorizationService
    getAuthorizationService()
    {
        if (authorizationService == null) {
            BeanContextServices services = (BeanContextServices) getBeanContext();

            try {
                Object       serviceRequestor = new Object();
                final Class serviceClass = AuthorizationService.class;
                authorizationService = (AuthorizationService) services.getService(this,
                        serviceRequestor,
                        serviceClass,
                        null, this);
            }
            catch (TooManyListenersException ex) {
                log.error("Unable to discover AuthorizationService", ex);
            }
        }

        return authorizationService;
    }

    /**
     * Walks up the bean context chain and returns its root as the kernel.
     */
    protected Kernel
    getKernel()
    {
        BeanContextServices context = (BeanContextServices) getBeanContext();

        BeanContextServices temp ;
        // Climbs parent by parent and stops at the first context that reports no enclosing
        // context; for a kernlet in a sub-context of the kernel, the loop moves from the
        // sub-context to the kernel and stops there.
        while (context != null && (temp = (BeanContextServices) context.getBeanContext()) != null) {
            context = temp ;
        }

        // The root is cast to Kernel, so the top of the chain must be a Kernel; a kernlet with no
        // bean context yields null.
        return (Kernel) context ;
    }


    /**
     * Clears the cached field that matches the revoked service class, after the superclass
     * handling, so the next getter call fetches a new provider. Classes are compared by identity,
     * so only the exact class the getter requested matches; ThreadPoolService, not ThreadPool,
     * clears the thread pool.
     */
    protected void
    serviceRevoked(Class serviceClass)
    {
        super.serviceRevoked(serviceClass);

        if (serviceClass == NamingService.class) namingService = null;

        if (serviceClass == OrbService.class) orbService = null;

        if (serviceClass == TransactionManager.class) transactionManager = null;

        if (serviceClass == UserTransaction.class) userTransaction = null;

        if (serviceClass == RepositoryService.class) repositoryService = null;

        if (serviceClass == J2EEManagementService.class) j2eeManagementService = null;

        if (serviceClass == ServerBus.class) serverBus = null;

        if (serviceClass == ThreadPoolService.class) threadpool = null;

        if (serviceClass == EjbTimerService.class) ejbTimerService = null;

        if (serviceClass == AuthorizationService.class) authorizationService = null;
    }

    /**
     * Pushes this kernlet as the current bean context before init.
     */
    protected void
    beforeInit()
    {
        BeanContextCurrent.push(this);
    }
    
    /**
     * Pops the current bean context after init.
     */
    protected void
    afterInit()
    {
        BeanContextCurrent.pop();
    }

    /**
     * Pushes this kernlet as the current bean context before start.
     */
    
    protected void
    beforeStart()
    {
        BeanContextCurrent.push(this);
    }
    
    /**
     * Pops the current bean context after start.
     */
    protected void
    afterStart()
    {
        BeanContextCurrent.pop();
    }

    /**
     * Pushes this kernlet as the current bean context and releases the
     * acquired services before stop.
     */
    protected void
    beforeStop()
    {
        // The services are released while this kernlet is the current bean context, that is, after
        // the push.
        BeanContextCurrent.push(this);
        releaseServices();
    }
    
    /**
     * Pops the current bean context after stop.
     */
    protected void
    afterStop()
    {
        BeanContextCurrent.pop();
    }    

    /**
     * Hands the held services back to the enclosing context with this kernlet as child and
     * requestor; a service that was never fetched is skipped because its field is null.
     */
    protected void
    releaseServices()
    {
        if (namingService != null) ((BeanContextServices) getBeanContext()).releaseService( this, this, namingService) ;
        if (orbService != null) ((BeanContextServices) getBeanContext()).releaseService( this, this, orbService) ;
        if (threadpool != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, threadpool);
        if (repositoryService != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, repositoryService);
        if (transactionManager != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, transactionManager);
        if (serverBus != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, serverBus);
        if (ejbTimerService != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, ejbTimerService);
        if (authorizationService != null) ((BeanContextServices) getBeanContext()).releaseService(this, this, authorizationService);
        // The fields are cleared only after all the release calls, so if a release call throws,
        // the remaining references stay cached.
        namingService = null;
        orbService = null;
        threadpool = null;
        repositoryService = null;
        transactionManager = null;
        serverBus = null;
        ejbTimerService = null;
        authorizationService = null;
    }

    /**
     * Pushes this kernlet as the current bean context before destroy.
     */
    protected void
    beforeDestroy()
    {
        BeanContextCurrent.push(this);
    }

    /**
     * Pops the current bean context after destroy.
     */
    protected void
    afterDestroy()
    {
        BeanContextCurrent.pop();
    }

    /**
     * Final so that the preferences are always stored before any subclass configuration runs;
     * subclasses override doConfigure and can read this.preferences there.
     */
    public final void configure(ObnefenPreferences preferences)
    throws KernletConfigurationException
    {
        this.preferences = preferences;
        doConfigure();
    }

    protected void 
    doConfigure()
    throws KernletConfigurationException
    {
        // The default only prints a notice naming the kernlet and its class to standard output and
        // does not throw, so a kernlet without its own configuration still configures without
        // error.
        System.out.println(new StringBuffer().append("Kernlet.configure not implemented for kernlet: ").append("name='").append(getName()).append("', impl-class=").append(getClass().getName()).toString());
    }
}
