package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.api.service.EjbTimerServiceListener;
import com.obnefen.eas.ejb.api.EjbID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * This class takes care of all timers of one single container
 */
public class ContainerTimerManager {

	/**
	 * Daemon thread, so it never keeps the JVM alive. Because it is static, destroy cancels it for
	 * every container manager at once.
	 */
	static java.util.Timer timer = new java.util.Timer(true);


	/**
	 * Will cancel all timers (the timers cannot be re-activated); later timers run on a new thread.
	 */
	static void destroy() {
		timer.cancel();
		timer = new java.util.Timer(true);
	}
	
	static final Category log;
	TransactionManager transactionManager;
    EjbTimerServiceListener listener;
	String ejbContainerId;
	ContainerTimerManagerDAO dao;
	
	
	/**
	 * The id to assign to the next created timer
	 */
	long nextId = 0;   // Next counter (timer id) 

	/**
	 * Contains the currently active timers
	 */
	Set timers = new HashSet();

	/**
	 * Contains the currently active timers, indexed by id
	 */
	HashMap timersById = new HashMap();


	static {
		// The qualified name is needed because loggerClass is declared further down. A simple-name
		// read here would be an illegal forward reference.
		Class cls = ContainerTimerManager.loggerClass;
		if (cls == null) {
			try {
				cls = Class.forName( "com.obnefen.eas.ejbtimer.ContainerTimerManager" );
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			loggerClass = cls;
		}
		log = Category.getInstance(cls);
	}


	/**
	 * Creates a new instance of the ContainerTimerManager
	 */
	ContainerTimerManager(EjbTimerServiceListener listener, TransactionManager transactionManager, ContainerTimerManagerDAO dao) {

		this.listener = listener;
		this.transactionManager = transactionManager;
		this.dao = dao;
		// listener must be non-null here. loadTimers needs dao and ejbContainerId, so it must run
		// last.
		this.ejbContainerId = listener.getEjbContainerId();
		
		loadTimers(listener.getDeployedAppNames(), listener.getArchiveClassLoader());
	}
    
	protected Transaction currentTransaction() {
		try {
			return transactionManager.getTransaction();
		} 
		catch (Exception e)  {
			// Any failure from the transaction manager is treated as no transaction, so callers go
			// on without a synchronization.
			return null;
		} 
	}	

	/**
	 * Load all timers from database that belongs to the current system, but only
	 * if deployment state says the application is deployed. Timers that belongs to an
	 * undeployed application will be removed from the database.
	 * This method will also determine the next free timer id.
	 *
	 * @param   deployedApps  A String array of all deployed applications
	 */
	void loadTimers(String deployedApps[], ClassLoader archiveClassLoader) 
	{
		TimerInfo[] timers = dao.getTimers(ejbContainerId, archiveClassLoader);
		for (int t = 0; t < timers.length; t++) {

			// Every stored id raises nextId, including timers about to be removed, so new ids
			// never reuse a stored one. For example, stored ids 3 and 7 give nextId 8.
			if (timers[t].getTimerId() >= nextId) {
				nextId = timers[t].getTimerId() + 1;
			}

			boolean loaded = false;
			for (int d = 0; d < deployedApps.length; d++) {

				if (deployedApps[d].equals(timers[t].getAppName())) {

					if (log.isDebugEnabled()) {
						StringBuffer msg = new StringBuffer("Loading and activating EJB Timer for ejb ID ");
						msg.append(timers[t].getEjbId()).append(", application ").append(timers[t].getAppName());
						msg.append(", system ").append(timers[t].getContainerID());
						msg.append(", expiration ").append(timers[t].getExpiration());
						msg.append(", interval ").append(timers[t].getInterval());
						log.debug(msg.toString());
					}

					activateTimer(timers[t]);
					loaded = true;
					break;
				}
			}

			// With an empty deployedApps array, every stored timer of this container is deleted.
			if (!loaded) {

				if (log.isDebugEnabled()) {
					StringBuffer msg = new StringBuffer("Removing EJB Timer on ejb ID ");
					msg.append(timers[t].getEjbId()).append(" since application ");
					msg.append(timers[t].getAppName()).append(" is no longer deployed in system ");
					msg.append(timers[t].getContainerID());
					log.debug(msg.toString());
				}

				dao.removeTimer(timers[t]);
			}
		}
	}


	/**
	 * Will activate the timer specified by the {@link TimerInfo},
	 * that is; the timer will be re-built by it's settings and scheduled.
	 */
	AbstractTimerImpl activateTimer(TimerInfo timerInfo) {

		AbstractTimerImpl timerImpl = null;
		if (timerInfo.getInterval() > 0) {

			long now = System.currentTimeMillis();
			long expiration = timerInfo.getExpiration().getTime();
			long interval = timerInfo.getInterval();

			// For example, with expiration 1000, interval 300 and now 2000, the remainder is 100
			// and the new expiration is 1900. That is the latest interval point not after now, and
			// missed events are skipped. An interval of zero or less gives a single-event timer.
			if (now > expiration) {
				// Jump to the nearest proper interval from now
				long remainder = (now - expiration) % interval;
				expiration = now - remainder;
				timerInfo.setExpiration(new Date(expiration));
			}

			timerImpl = new MultibleEventTimer(this, timerInfo.getAppName(), timerInfo.getEjbId(),
				timerInfo.getTimerId(), timerInfo.getInfo(), timerInfo.getExpiration(), timerInfo.getInterval());

		} else {
			timerImpl = new SingleEventTimer(this, timerInfo.getAppName(), timerInfo.getEjbId(),
				timerInfo.getTimerId(), timerInfo.getInfo(), timerInfo.getExpiration());
		}

		schedule(timerImpl);
		return timerImpl;
	}


	/**
	 * Will let the supplied {@link AbstractTimerImpl} schedule itself, and keep
	 * a reference in the internal {@link ContainerTimerManager#timers}.
	 */
	void schedule(AbstractTimerImpl timerImpl) {

		// The timer schedules itself before it is tracked. If this throws, the timer is never
		// added to either collection.
		timerImpl.schedule();
		
		synchronized (timers) 
		{
			timers.add(timerImpl);
			timersById.put(timerImpl.id, timerImpl);
		}
	}


	/**
	 * Will process a timeout event
	 */
	void handleTimer(AbstractTimerImpl timerImpl)
	{
		if (log.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("Handling timeout event for ejbId ");
			msg.append(timerImpl.getEjbID()).append(", application ").append(timerImpl.getAppName());
			msg.append(", expiration ").append(timerImpl.getExpiration());
			log.debug(msg.toString());
		}

		EjbTimerServiceListener currentListener = listener;
		if (currentListener != null){
			// A failed delivery is retried once
			if (!currentListener.timerExpired(timerImpl, timerImpl.ejbId)) {
				currentListener.timerExpired(timerImpl, timerImpl.ejbId);
			}
		}

		// Runs even when there is no listener or both deliveries fail. A second failed delivery is
		// not reported.
		timerImpl.timerExpired();
	}


	/**
	 * Will set the specified EjbTimerServiceListener for this
	 * ContainerTimerService.
	 */
	void setEjbTimerServiceListener(EjbTimerServiceListener listener)
	{
		this.listener = listener;
	}


	/**
	 * Will unset any previously set EjbTimerServiceListener for this
	 * ContainerTimerService, and cancel all timers.
	 */
	void unsetEjbTimerServiceListener()
	{
		listener = null;
		// Only the tasks stop. The timers stay in both collections and in the database.
		synchronized (timers) {
			Iterator itor = timers.iterator();

			while (itor.hasNext()) 
			{
				AbstractTimerImpl t = (AbstractTimerImpl) itor.next();
				t.getTimerTask().cancel();
			}
		}
	}


	/**
	 * Creates a non-repetitive timer to be activated at the specified timePoint
	 */
	javax.ejb.Timer createTimer(String appName, EjbID ejbId, Date expiration, Serializable info) 
	{
		long timerId;
		synchronized (timers) { timerId = nextId++; }
		TimerInfo timerInfo = new TimerInfo();
		timerInfo.setContainerID(ejbContainerId);
		timerInfo.setAppName(appName);
		timerInfo.setEjbId(ejbId);
		timerInfo.setTimerId(timerId);
		timerInfo.setExpiration(expiration);
		timerInfo.setInterval(0);
		timerInfo.setInfo(info);

		// The row is written before the timer is activated.
		dao.createTimer(timerInfo);

		return activateTimer(timerInfo);
	}


	/**
	 * Creates a repetitive timer to be activated at the specified timePoint
	 * and then at an interval from the initialDate defined by intervalDuration
	 */
	javax.ejb.Timer createTimer (String appName, EjbID ejbId, Date initialExpiration, long intervalDuration, Serializable info)
	{
		long timerId;
		synchronized (timers) { timerId = nextId++; }
		TimerInfo timerInfo = new TimerInfo();
		timerInfo.setContainerID(ejbContainerId);
		timerInfo.setAppName( appName );
		timerInfo.setEjbId( ejbId );
		timerInfo.setTimerId( timerId );
		timerInfo.setExpiration( initialExpiration );
		timerInfo.setInterval( intervalDuration );
		timerInfo.setInfo( info );

		dao.createTimer(timerInfo);

		return activateTimer(timerInfo);
	}


	/**
	 * Finds and returns all timers of the specified EJB ID.
	 */
	Collection getTimers(String appName, Object ejbId)
	{
		AbstractTimerImpl[] t = null;

		// A snapshot is taken under the lock, so filtering runs without holding it. ejbId must be
		// non-null.
		synchronized (timers) {
			t = new AbstractTimerImpl[timers.size()];
			timers.toArray(t);
		}

		ArrayList result = new ArrayList();
		if (t != null) {
			for (int n=0; n<t.length; n++) 
			{
				if (ejbId.equals(t[n].ejbId)) {
					result.add(t[n]);
				}
			}
			return result;
		} else {
			return result;
		}
	}


	/**
	 * Stores the new attributes of the specified {@link AbstractTimerImpl}
	 */
	void updateTimer(AbstractTimerImpl timerImpl)
	{
		TimerInfo timerInfo = new TimerInfo();
		timerInfo.setContainerID(ejbContainerId);
		timerInfo.setAppName(timerImpl.appName);
		timerInfo.setEjbId(timerImpl.ejbId);
		timerInfo.setTimerId(timerImpl.id.timerId);
		timerInfo.setExpiration(timerImpl.expiration);
		timerInfo.setInterval(timerImpl.getInterval());
		timerInfo.setInfo(timerImpl.info);

		dao.updateTimer(timerInfo);
	}


	/**
	 * Finds all timers for a given EJB ID
	 * and will cancel these timers.
	 */
	void removeTimers(String appName, Object ejbId)
	{
		Collection cltn = getTimers(appName, ejbId);
		for (Iterator i = cltn.iterator(); i.hasNext(); ) {
			cancelTimer((AbstractTimerImpl)i.next());
		}
	}


	/**
	 * Will remove all timers
	 */
	void removeTimers()
	{
		// cancelTimer takes the same monitor again in removeTimer. Java monitors let the thread
		// holding a lock acquire it again.
		synchronized (timers) {
			// Iterate over a copy, since cancelTimer removes entries from timers
			for (Iterator i = new ArrayList(timers).iterator(); i.hasNext(); ) {
				cancelTimer((AbstractTimerImpl)i.next());
			}
		}
	}


	/**
	 * Will cancel/stop an active timer, and remove it from the database
	 */
	void cancelTimer( AbstractTimerImpl timerImpl )
	{
		// A task that is already cancelled is unaffected by a second cancel.
		timerImpl.getTimerTask().cancel();
		removeTimer(timerImpl);
	}


	/**
	 * Will remove the specified {@link AbstractTimerImpl} from the active
	 * timers and from the database.
	 */
	void removeTimer(AbstractTimerImpl timerImpl)
	{
		synchronized (timers) {
			timers.remove(timerImpl);
			timersById.remove(timerImpl.id);
		}

		// Only the identifying fields are filled in for the removal.
		TimerInfo timerInfo = new TimerInfo();
		timerInfo.setContainerID(ejbContainerId);
		timerInfo.setAppName(timerImpl.appName);
		timerInfo.setEjbId(timerImpl.ejbId);
		timerInfo.setTimerId(timerImpl.id.timerId);

		dao.removeTimer(timerInfo);
	}


	/**
	 * Will verify that some caller is allowed to access the specified timer.
	 * Nothing is checked if no EjbTimerServiceListener is set.
	 */
	void checkTimerAccess(javax.ejb.Timer timer) throws IllegalStateException {
		EjbTimerServiceListener currentListener = listener;
		if (currentListener != null) 
		{
			currentListener.checkTimerAccess(timer);
		}
	}


	/**
	 * Cached class used to obtain the logger
	 */
	static Class loggerClass;
	
	
	/**
	 * Will return the physical {@link AbstractTimerImpl} timer for
	 * the supplied primary key object.
	 */
	public AbstractTimerImpl getTimerById( Object timerPK ) {
		// Lookups match by TimerKey equality, meaning the same container name and timer id. An
		// unknown key gives null.
		synchronized (timers) {
			return (AbstractTimerImpl)timersById.get(timerPK);
		}
	}
}
