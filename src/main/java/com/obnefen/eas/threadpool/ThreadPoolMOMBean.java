package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.management.j2ee.statistics.Stats;

/**
 * Management interface of one thread pool (j2eeType=ThreadPool).
 */
public interface ThreadPoolMOMBean extends J2EEManagedObject
{
    public String getName();

    public String getDescription();

    public void setDescription(String description);

    public int getMaxThreadCount();

    public void setMaxThreadCount(int maxThreadCount);

    public int getThreadCount();

    public int getInactiveThreadCount();

    public int getJobsInQueueCount();

    public Stats getStats();

    /**
     * Removes the pool from the server and from its configuration.
     */
    public void remove() throws RemoteException, JMException;
}
