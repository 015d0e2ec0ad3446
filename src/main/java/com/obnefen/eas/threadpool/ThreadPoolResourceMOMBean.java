package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;

import java.rmi.RemoteException;

import javax.management.JMException;

/**
 * Management interface of the server's thread pools (j2eeType=ThreadPoolResource).
 */
public interface ThreadPoolResourceMOMBean extends J2EEManagedObject
{
    /**
     * Adds a pool to the server and to its configuration. A count of 0 or less gives the default
     * maximum.
     */
    public void createThreadPool(String name, String description, int maxThreadCount)
        throws RemoteException, JMException, BackendStoreException;

    public String[] getThreadPoolNames();
}
