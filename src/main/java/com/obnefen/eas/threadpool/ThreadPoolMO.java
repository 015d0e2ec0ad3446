package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.util.ThreadPool;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.management.j2ee.statistics.Stats;

/**
 * Managed object of one thread pool. The pool's settings are kept in its node below the
 * ThreadPool kernlet's "threadpools" node: name, description and maxThreadCount.
 */
public class ThreadPoolMO
    extends AbstractJ2EEManagedObject
    implements ThreadPoolMOMBean
{
    /**
     * Maximum number of threads of a pool whose node gives none, the size of the kernlet's
     * fallback pool.
     */
    static final int DEFAULT_MAX_THREAD_COUNT = 40;

    protected ThreadPoolResourceMO resourceMO;
    protected ObnefenPreferences preferences;
    protected String name;
    protected ThreadPool threadPool;
    protected ThreadPoolStats stats;

    /**
     * Creates the pool configured in the node; it is neither exported nor registered yet.
     */
    public ThreadPoolMO(ThreadPoolResourceMO resourceMO, ObnefenPreferences preferences)
        throws RemoteException
    {
        super();
        this.resourceMO = resourceMO;
        this.preferences = preferences;
        this.name = preferences.get("name", preferences.name());
        int maxThreadCount = preferences.getInt("maxThreadCount", DEFAULT_MAX_THREAD_COUNT);
        this.threadPool = new DefaultThreadPool(maxThreadCount, name);
        this.stats = new ThreadPoolStats(this);
    }

    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return preferences.get("description", "");
    }

    public void setDescription(String description)
    {
        preferences.put("description", description);
    }

    public int getMaxThreadCount()
    {
        return threadPool.getMaxThreadCount();
    }

    public void setMaxThreadCount(int maxThreadCount)
    {
        threadPool.setMaxThreadCount(maxThreadCount);
        preferences.putInt("maxThreadCount", maxThreadCount);
    }

    public int getThreadCount()
    {
        return threadPool.getCurrentThreadCount();
    }

    public int getInactiveThreadCount()
    {
        return threadPool.getCurrentInactiveThreadCount();
    }

    public int getJobsInQueueCount()
    {
        return threadPool.getJobsInQueueCount();
    }

    public boolean isStatisticsProvider()
    {
        return true;
    }

    public Stats getStats()
    {
        stats.update();
        return stats;
    }

    public void remove() throws RemoteException, JMException
    {
        resourceMO.removeThreadPool(this);
    }
}
