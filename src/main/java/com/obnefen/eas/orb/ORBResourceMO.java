package com.obnefen.eas.orb;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

/**
 * Managed object for the ORB resource. It keeps the names of the ORB's request and acceptor
 * thread pools in the kernlet's preferences; the ORB picks them up when it is next initialized.
 */
public class ORBResourceMO extends J2EEResourceImpl implements ORBResourceMOMBean
{
    /**
     * Stays null until configure runs. Until then the setters change only the kernlet.
     */
    protected ObnefenPreferences preferences = null;
    protected transient DefaultOrbKernlet orbKernlet;

    /**
     * Neither exported nor registered yet; exportAndRegisterWithMBeanServer does both.
     */
    public ORBResourceMO(DefaultOrbKernlet orbKernlet) throws RemoteException
    {
        super();
        this.orbKernlet = orbKernlet;
    }

    /**
     * Reads the pool names; absent keys leave the kernlet's defaults.
     */
    public void configure(ObnefenPreferences preferences)
    {
        this.preferences = preferences;
        orbKernlet.threadPoolName = preferences.get("threadPoolName", orbKernlet.threadPoolName);
        orbKernlet.acceptorThreadPoolName = preferences.get("acceptorThreadPoolName", orbKernlet.acceptorThreadPoolName);
    }

    public String getThreadPoolName()
    {
        return orbKernlet.threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName)
    {
        orbKernlet.threadPoolName = threadPoolName;
        if (preferences != null)
            preferences.put("threadPoolName", threadPoolName);
        sendAttributeChangedNotification("threadPoolName");
    }

    public String getAcceptorThreadPoolName()
    {
        return orbKernlet.acceptorThreadPoolName;
    }

    public void setAcceptorThreadPoolName(String acceptorThreadPoolName)
    {
        orbKernlet.acceptorThreadPoolName = acceptorThreadPoolName;
        if (preferences != null)
            preferences.put("acceptorThreadPoolName", acceptorThreadPoolName);
        sendAttributeChangedNotification("acceptorThreadPoolName");
    }
}
