/*
 * Implements the EJB timer service by keeping one ContainerTimerManager per EJB container id in a
 * map that is locked on every read and write. Adding a listener registers a manager for the
 * listener's container, and the first one creates a single DAO for the "jdbc/SystemDB" DataSource
 * that all managers share. The createTimer overloads turn relative durations into absolute dates
 * and hand the work to the container's manager, throwing IllegalStateException for unknown
 * containers. The constructor registers this object with TimerUtil so that timer handles resolve
 * back to live timers through lookupTimerFromHandle.
 */
package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.api.comm.ObjectID;
import com.obnefen.eas.api.service.EjbTimerService;
import com.obnefen.eas.api.service.EjbTimerServiceListener;
import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.util.ejb.TimerHandleImpl;
import com.obnefen.eas.util.ejb.TimerUtil;
import com.obnefen.eas.util.ejb.ObnefenTimerHandleDelegate;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;

/**
 * Eqant impl of the ejb timer service. Creates timers and notify listeners at
 * their timeouts.
 */
public class EjbTimerServiceImpl implements EjbTimerService, ObnefenTimerHandleDelegate, BeanContextServiceProvider 
{
    /**
     * Supplies the naming service and transaction manager that each new manager and the DAO need.
     */
    private EjbTimerKernlet ejbTimerKernlet;

    // all timer managers
    Map containerTimerManagerMap = new HashMap();
    // the timer dao abstracting the timer persistence
    ContainerTimerManagerDAO dao;

    /**
     * Sole constructor.
     * 
     * @param ejbTimerKernlet the EJB timer kernlet
     */
    protected EjbTimerServiceImpl(EjbTimerKernlet ejbTimerKernlet) 
    {
        this.ejbTimerKernlet = ejbTimerKernlet;
        // Registering here means handles can be resolved as soon as the service exists, even
        // before any container has a manager.
        TimerUtil.setObnefenTimerHandleDelegate(this);
    }

    /**
     * Find the timer manager for an EJB container.
     * 
     * @param ejbContainerId container id
     * @return the timer manager
     */
    ContainerTimerManager lookupContainerTimerManager(Object ejbContainerId) {
        // Returns null for an unknown container; callers turn that into an exception.
        synchronized(containerTimerManagerMap) {
            return (ContainerTimerManager)containerTimerManagerMap.get(ejbContainerId);
        }
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#addEjbTimerServiceListener(com.obnefen.eas.api.service.EjbTimerServiceListener)
     */
    public void addEjbTimerServiceListener(EjbTimerServiceListener listener) 
    {
        String ejbContainerId = listener.getEjbContainerId();

        if (ejbContainerId == null) {
            throw new IllegalArgumentException("ejbContainerId == null");
        }

        // create manager
        ContainerTimerManager ctm = null;
        synchronized(containerTimerManagerMap) {
            // The DAO is created, and its table checked, only once, under the map lock, so
            // concurrent first listeners cannot create two DAOs.
            if (dao == null) 
            {
                dao = new ContainerTimerManagerDAO();
                dao.init(ejbTimerKernlet.getNamingService(),
                		"jdbc/SystemDB",
                		null,
                		null);
            }

            // Each manager gets the same shared DAO and the kernlet's transaction manager.
            ctm = new ContainerTimerManager(listener, ejbTimerKernlet.getTransactionManager(), dao);

            // A second listener for the same container replaces the earlier manager in the map.
            containerTimerManagerMap.put(ejbContainerId, ctm);
        }
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#removeEjbTimerServiceListener(com.obnefen.eas.api.service.EjbTimerServiceListener)
     */
    public void removeEjbTimerServiceListener(EjbTimerServiceListener listener) 
    {
        Object ejbContainerId = listener.getEjbContainerId();

        if (ejbContainerId == null) {
            throw new IllegalArgumentException("ejbContainerId == null");
        }

        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null) {
            return;
        }

        // unset the listener
        ctm.unsetEjbTimerServiceListener();
        // The entry is removed only if it still holds the manager found above, so a manager put in
        // by a concurrent add for the same container is kept.
        synchronized(containerTimerManagerMap) {
            if (containerTimerManagerMap.get(ejbContainerId) == ctm) {
                containerTimerManagerMap.remove(ejbContainerId);
            }
        }
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#loadTimers(java.lang.Object,
     * java.lang.String[])
     */
    public void loadTimers(Object ejbContainerId, String[] appNames) 
    {
        // nothing to do here
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#createTimer(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID, java.util.Date,
     * java.io.Serializable)
     */
    public Timer createTimer(Object ejbContainerId, 
                             String appName, 
                             ObjectID objectId,
        				     Date expiration, 
        				     Serializable info) 
    {
        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null) {
            throw new IllegalStateException("Unknown container: " + ejbContainerId);
        }

        // The ObjectID must be an EjbID, because the manager keys timers by EJB id.
        return ctm.createTimer(appName, (EjbID) objectId, expiration, info);
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#createTimer(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID, long,
     * java.io.Serializable)
     */
    public Timer createTimer(Object ejbContainerId, 
        					 String appName, 
        					 ObjectID objectId, 
        					 long duration,
        					 Serializable info) 
    {
        // The duration is in milliseconds relative to now: a duration of 5000 at time T gives an
        // expiration of T + 5000.
        return createTimer(ejbContainerId, 
        				   appName, 
        				   objectId,
        				   new Date(System.currentTimeMillis() + duration), 
        				   info);
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#createTimer(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID, long, long,
     * java.io.Serializable)
     */
    public Timer createTimer(Object ejbContainerId, 
    						 String appName, 
    						 ObjectID objectId, 
    						 long initialDuration,
    						 long intervalDuration, 
    						 Serializable info) 
    {
        // The initial delay becomes an absolute date, and the call then goes to the interval
        // overload that takes a Date.
        return createTimer(ejbContainerId, 
        				   appName, 
        				   objectId,
				           new Date(System.currentTimeMillis() + initialDuration),
        				   intervalDuration, 
				           info);
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#createTimer(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID, java.util.Date, long,
     * java.io.Serializable)
     */
    public Timer createTimer(Object ejbContainerId, 
    						 String appName, 
    						 ObjectID objectId, 
    						 Date initialExpiration,
    						 long intervalDuration, 
    						 Serializable info) 
    {
        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null) {
            throw new IllegalStateException("Unknown container: " + ejbContainerId);
        }
        // The interval is passed through unchanged; only the first expiration is an absolute date.
        return ctm.createTimer(appName, (EjbID) objectId,  initialExpiration,
				                intervalDuration, info);
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#getTimers(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID)
     */
    public Collection getTimers(Object ejbContainerId, String appName, ObjectID objectId)
    {
        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null)
        {
            throw new IllegalStateException("Unknown container: " + ejbContainerId);
        }

        return ctm.getTimers(appName, objectId);
    }

    /*
     * (Non-Javadoc) @see
     * com.obnefen.eas.api.service.EjbTimerService#removeTimers(java.lang.Object,
     * java.lang.String, com.obnefen.eas.api.comm.ObjectID)
     */
    public void removeTimers(Object ejbContainerId, String appName, ObjectID objectId)
    {
        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null)
        {
            throw new IllegalStateException("Unknown container: " + ejbContainerId);
        }
        ctm.removeTimers(appName, objectId);
    }

    public void removeTimers(Object ejbContainerId)
    {
        ContainerTimerManager ctm = lookupContainerTimerManager(ejbContainerId);
        if (ctm == null)
        {
            throw new IllegalStateException("Unknown container: " + ejbContainerId);
        }
        ctm.removeTimers();
    }
    
    /*
     * (Non-Javadoc) @see java.beans.beancontext.BeanContextServiceProvider#getCurrentServiceSelectors(java.beans.beancontext.BeanContextServices,
     * java.lang.Class)
     */
    public Iterator getCurrentServiceSelectors(BeanContextServices services,
    										   Class serviceClass) 
    {
        // Returns null, so no service selectors are offered.
        return null;
    }

    /*
     * (Non-Javadoc) @see
     * java.beans.beancontext.BeanContextServiceProvider#getService(java.beans.beancontext.BeanContextServices,
     * java.lang.Object, java.lang.Class, java.lang.Object)
     */
    public Object getService(BeanContextServices services, Object requestor,
        					 Class serviceClass, Object serviceSelector) 
    {
        // Returns this same instance for any requestor, service class or selector.
        return this;
    }

    /*
     * (Non-Javadoc)@see java.beans.beancontext.BeanContextServiceProvider#releaseService(java.beans.beancontext.BeanContextServices,
     * java.lang.Object, java.lang.Object)
     */
    public void releaseService(BeanContextServices services, Object requestor,
				       Object service) 
    {
        // NoOp
    }

    /**
     * Destroy the service.
     */
    void destroy() {
        // The call goes to a static method of ContainerTimerManager, so it does not pass through
        // the managers held in the map.
        ContainerTimerManager.destroy();
    }

	/*
	 * (Non-Javadoc)
	 * @see com.obnefen.eas.util.ejb.ObnefenTimerHandleDelegate#
	 * lookupTimerFromHandle(com.obnefen.eas.util.ejb.TimerHandleImpl)
	 */
	public Timer lookupTimerFromHandle(TimerHandleImpl timerHandle)
			throws IllegalStateException, NoSuchObjectLocalException, EJBException 
	{
		// The handle's container name is used directly as the map key, so it must equal the id
		// that listener registration used.
		ContainerTimerManager cmt = lookupContainerTimerManager(timerHandle.getContainerName());
		if (cmt == null)
		{
			throw new NoSuchObjectLocalException();
		}
		
		// The key pairs the container name with the timer id, matching how the manager indexes its
		// timers.
		AbstractTimerImpl.TimerKey key = new AbstractTimerImpl.TimerKey(timerHandle.getContainerName(),
                timerHandle.getTimerId());
		
		AbstractTimerImpl timer = cmt.getTimerById(key);
		
		if (timer != null)
		{
			// preInvoke is called on the timer before it is handed back to the caller.
			timer.preInvoke();
			return timer;
		}
		
		// A missing container and a missing timer both end in NoSuchObjectLocalException.
		throw new NoSuchObjectLocalException();
	}
}
