/*
 * Keeps three records of the thread pools in step: their preference nodes, the threadPools list
 * and the kernlet's pools by name. configure must run first, because it sets threadPoolsPrefs,
 * which createThreadPool dereferences. createThreadPool writes a node, builds a ThreadPoolMO from
 * it, adds it and registers it when an MBean server is present. removeThreadPool, which
 * ThreadPoolMO.remove calls, undoes these steps. The mutating and reading operations synchronize
 * on this object.
 */
package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of the server's thread pools. The pools are configured below the ThreadPool
 * kernlet's node, one node per pool under "threadpools"; their names are the service selectors
 * of the ThreadPoolService.
 */
public class ThreadPoolResourceMO
    extends J2EEResourceImpl
    implements ThreadPoolResourceMOMBean
{
    private static final Category log = Category.getInstance(ThreadPoolResourceMO.class);

    /**
     * Receives each pool under its name, and that same name is used later to take the pool out
     * again.
     */
    protected ThreadPoolKernlet kernlet;
    /**
     * Null until configure runs.
     */
    protected ObnefenPreferences threadPoolsPrefs;
    /**
     * Holds the ThreadPoolMO of every pool this object knows, in the order they were added;
     * getThreadPoolNames reads its names from here.
     */
    protected List threadPools = new ArrayList();

    public ThreadPoolResourceMO(ThreadPoolKernlet kernlet)
        throws RemoteException
    {
        super();
        this.kernlet = kernlet;
    }

    /**
     * Creates the pool of every node under "threadpools" and hands it to the kernlet.
     */
    public void configure(ObnefenPreferences preferences)
        throws BackendStoreException, RemoteException
    {
        threadPoolsPrefs = preferences.node("threadpools");
        String[] names = threadPoolsPrefs.childrenNames();
        // One pool per child node. For example, children "jms" and "web" give two pools, each
        // named by its own "name" key, or by the node name if the key is absent.
        for (int i = 0; i < names.length; i++)
        {
            addThreadPool(new ThreadPoolMO(this, threadPoolsPrefs.node(names[i])));
        }
    }

    protected void addThreadPool(ThreadPoolMO threadPoolMO)
    {
        threadPools.add(threadPoolMO);
        kernlet.addThreadPool(threadPoolMO.getName(), threadPoolMO);
    }

    public synchronized void createThreadPool(String name, String description, int maxThreadCount)
        throws RemoteException, JMException, BackendStoreException
    {
        // The duplicate check looks at the configuration nodes, not the list, and throws before
        // anything is written.
        if (threadPoolsPrefs.nodeExists(name))
        {
            throw new InstanceAlreadyExistsException("Thread pool " + name + " already exists");
        }

        ObnefenPreferences node = threadPoolsPrefs.node(name);
        node.put("name", name);
        if (description != null)
        {
            node.put("description", description);
        }
        // A count of 0 or less leaves the key unset, so ThreadPoolMO falls back to
        // DEFAULT_MAX_THREAD_COUNT: createThreadPool("batch", null, 0) gives a pool of at most 40
        // threads.
        if (maxThreadCount > 0)
        {
            node.putInt("maxThreadCount", maxThreadCount);
        }

        ThreadPoolMO threadPoolMO = new ThreadPoolMO(this, node);
        addThreadPool(threadPoolMO);
        // The pool's ObjectName combines the pool name with this resource's "name" and
        // "J2EEServer" key properties.
        if (getMBeanServer() != null)
        {
            threadPoolMO.exportAndRegisterWithMBeanServer(getMBeanServer(), new ObjectName(
                    Util.createThreadPoolName(name, objectName.getKeyProperty("name"),
                            objectName.getKeyProperty("J2EEServer"), null)));
        }
        log.info("Created thread pool " + name);
    }

    /**
     * Takes the pool out of the service, the MBean server and the configuration.
     */
    synchronized void removeThreadPool(ThreadPoolMO threadPoolMO)
        throws RemoteException, JMException
    {
        try
        {
            // The configuration is removed first. If that fails, a RemoteException is thrown and
            // the list, the kernlet and the MBean server are left unchanged.
            threadPoolMO.preferences.removeNode();
        }
        catch (BackendStoreException e)
        {
            log.error("Unable to remove the configuration of thread pool " + threadPoolMO.getName(), e);
            throw new RemoteException("Unable to remove the configuration of thread pool " + threadPoolMO.getName(), e);
        }
        threadPools.remove(threadPoolMO);
        kernlet.removeThreadPoolMO(threadPoolMO.getName());
        log.info("Removed thread pool " + threadPoolMO.getName());
        if (getMBeanServer() != null)
        {
            threadPoolMO.unregister();
        }
    }

    public synchronized String[] getThreadPoolNames()
    {
        // Names are copied while the lock is held, so the returned array does not follow later
        // additions or removals.
        List names = new ArrayList();
        for (Iterator i = threadPools.iterator(); i.hasNext();)
        {
            names.add(((ThreadPoolMO)i.next()).getName());
        }
        return (String[])names.toArray(new String[names.size()]);
    }
}
