/*
 * Builds a thread pool service and a resource managed object during init, then offers the service
 * through the bean context. At start it registers the resource object, and the managed object of
 * each pool in the service's map, with the MBean server under names built from the server name.
 * addThreadPool and removeThreadPoolMO change that same map by selector, so pools added after
 * doStart are not registered by it. The service hands out the pool of the managed object stored
 * under a selector, and falls back to its own built-in pool when none matches.
 */
package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.ThreadPoolService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.util.ThreadPool;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * This Kernlet provides a service implementing the {@link com.obnefen.eas.api.service.ThreadPoolService} interface. <br>
 * When started this kernlet registers the threadpool management objects with the MBean server.
 * 
 */
public class ThreadPoolKernlet extends AbstractEASKernlet
{
    static final Category log = Category.getInstance(ThreadPoolKernlet.class);
    protected ThreadPoolServiceImpl service;
    protected ThreadPoolResourceMO tpResourceMo;

    public ThreadPoolKernlet()
    {
        setName("ThreadPoolKernlet");
        setRunLevel(-2);
    }

    protected void doConfigure()
    {}

    protected void doInit() throws KernletInitException
    {
        // The service is created first because addThreadPool, removeThreadPoolMO and doStart all
        // dereference it; calling them before doInit ends in a NullPointerException.
        service = new ThreadPoolServiceImpl();

        try
        {
            tpResourceMo = new ThreadPoolResourceMO(this);
        }
        catch (RemoteException e)
        {
            throw new KernletInitException(this, e, "Could not export ThreadPoolResource");
        }

        // Let the ManagedObject configure itself from the preferences.
        try
        {
            // A configuration failure is only logged, so init carries on with the managed object
            // as the constructor left it.
            tpResourceMo.configure(preferences);
        }
        catch (Exception e1)
        {
            log.error("Failed to init threadpool", e1);
        }

        // Add services provided (direct implementation)
        try
        {
            ((BeanContextServices)getBeanContext()).addService(ThreadPoolService.class, service);
        }
        catch (Exception e)
        {
            // A failure to add the service is also only logged, so doInit still completes
            // normally.
            log.error("Unable to add ThreadPoolKernlet as service", e);
        }
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();

        // Register the threadPool MOs with the m-beanserver for
        // management purposes.
        J2EEManagementService mgmtService = getJ2EEManagementService();
        MBeanServer mbeanServer = mgmtService.getMBeanServer();
        String serverName = mgmtService.getServerNamePart();
        String objectName = null;

        // Register MO for the threadpool resource.
        try
        {
            objectName = Util.createThreadPoolResourceName("ThreadPool", serverName, null);
            // A failure here is logged as a warning and does not stop the per-pool registrations
            // below.
            tpResourceMo.exportAndRegisterWithMBeanServer(mbeanServer, new ObjectName(objectName));

        }
        catch (Exception e)
        {
            log.warn("ThreadPool kernlet failed to initialize its management aspect", e);
        }

        // Register MOs for each known threadpool.
        Iterator iter = service.getCurrentServiceSelectors();

        // This walks the live key set of the service's HashMap, so pools must not be added or
        // removed while it runs, or the iterator throws ConcurrentModificationException.
        while (iter.hasNext())
        {
            String key = (String)iter.next();
            ThreadPoolMO threadPoolMO = service.getThreadPoolMO(key);

            try
            {
                objectName = Util.createThreadPoolName(key, "ThreadPool", serverName, null);

                threadPoolMO.exportAndRegisterWithMBeanServer(mbeanServer, new ObjectName(
                        objectName));
            }
            catch (Exception e)
            {
                // Each pool is registered in its own try block, so one failed registration doesn't
                // skip the remaining pools.
                log.error(
                        "Failed to register ManagedObject representing the threadpool: " + key, e);
            }
        }
    }

    public void addThreadPool(String selector, ThreadPoolMO threadPoolMO)
    {
        service.addThreadPool(selector, threadPoolMO);
    }

    public void removeThreadPoolMO(String selector)
    {
        service.removeThreadPool(selector);
    }

    class ThreadPoolServiceImpl implements ThreadPoolService, BeanContextServiceProvider
    {
        protected Map threadPools = new HashMap();
        protected ThreadPool defaultTP;

        public ThreadPoolServiceImpl()
        {
            // The fallback pool has 40 threads and a non-empty name, so DefaultThreadPool's
            // constructor also records it in the static name table, where
            // getPoolByName("DefaultTP") finds it.
            defaultTP = new DefaultThreadPool(40, "DefaultTP");
        }

        public void addThreadPool(String key, ThreadPoolMO threadPool)
        {
            threadPools.put(key, threadPool);
        }

        public void removeThreadPool(String key)
        {
            threadPools.remove(key);
        }

        public Iterator getCurrentServiceSelectors()
        {
            return threadPools.keySet().iterator();
        }

        /**
         * The bean context arguments are ignored; every caller gets the same selectors as the
         * no-argument form.
         */
        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
        {
            return threadPools.keySet().iterator();
        }

        public ThreadPoolMO getThreadPoolMO(String name)
        {
            return (ThreadPoolMO)threadPools.get(name);
        }

        public Object getService(BeanContextServices bcs, Object requestorObject, Class reqService,
                Object serviceSelector)
        {
            ThreadPoolMO threadPoolMO = null;

            if (serviceSelector == null)
            {
                // A null selector is looked up under the key "DefaultThreadPool", not "DefaultTP".
                // If no managed object was added under that key, the lookup returns null and the
                // warning plus the fallback pool below apply.
                threadPoolMO = (ThreadPoolMO)threadPools.get("DefaultThreadPool");
            }
            else
            {
                threadPoolMO = (ThreadPoolMO)threadPools.get(serviceSelector);
            }
            if (threadPoolMO != null)
                return threadPoolMO.getThreadPool();
            log.warn("No ThreadPool named: " + serviceSelector
                    + " exists, using default fall back ThreadPool. Please correct this before"
                    + " continuing to use the server.");
            return defaultTP;
        }

        /**
         * Nothing is released, since the pools handed out are shared and not owned by any one
         * requestor.
         */
        public void releaseService(BeanContextServices bcs, Object requestorObject, Object service)
        {}

    }
}
