package com.obnefen.eas.ejbtimer;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.util.ejb.TimerHandleImpl;

import java.io.Serializable;
import java.util.Date;
import java.util.TimerTask;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;
import javax.transaction.Transaction;

/**
 * Timer implementation shared by the single and repeating timers. Identity is the TimerKey alone,
 * so two instances with the same container name and timer id are equal even if their expiration or
 * info differ.
 */
abstract class AbstractTimerImpl implements Timer {

	protected Date expiration;
	Serializable info;
	transient ContainerTimerManager cmt;
	EjbID ejbId;
	String appName;
	boolean removed = false;
	transient MyTimerTask timerTask;
	TimerKey id;
	transient java.util.Timer jreTimer;

	/**
	 * Key of a timer within all containers: container name plus timer id. It is the key of
	 * ContainerTimerManager.timersById.
	 */
	static class TimerKey implements Serializable {
		String containerName;
		long timerId;
		
		TimerKey(String containerName, long timerId) {
			this.timerId = timerId;
			this.containerName = containerName;
		}
		
		public int hashCode() {
			// Only the low 32 bits of the id enter the hash. For example, ids 5 and 5 + 2^32 in
			// the same container share a hash code, but equals still tells them apart.
			return containerName.hashCode() ^ (int)timerId;
		}
		
		public boolean equals(Object other) {
			if (other == null || !(other instanceof TimerKey)) {
				return false;	
			} 
			else {
				TimerKey o = (TimerKey)other;
				if (timerId == o.timerId && containerName.equals(o.containerName)) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		
		public String getContainerName() {
			return containerName;
		}
		
		public long getTimerId() {
			return timerId;
		}
	}

	/**
	 * TimerTask that will be assigned to a JRE timer.
	 * @see java.util.Timer
	 */
	static class MyTimerTask extends TimerTask {
		final AbstractTimerImpl timerImpl;

		MyTimerTask(AbstractTimerImpl timerImpl) {
			this.timerImpl = timerImpl;
		}

		/**
		 * Called from the JRE Timer when this AbstractTimerImpl instance expires
		 */
		public void run() {
			// Delegates to the manager, so listener delivery and timerExpired run in the manager's
			// order.
			timerImpl.cmt.handleTimer(timerImpl);
		}
	}

	/**
	 * Creates a new AbstractTimerImpl and registers it with the current transaction, if any
	 */
	AbstractTimerImpl(ContainerTimerManager cmt, String appName, EjbID ejbId, long timerId, Date expiration, Serializable info) {

		this.info = info;
		this.cmt = cmt;
		this.ejbId = ejbId;
		this.appName = appName;
		this.expiration = expiration;
		this.timerTask = new MyTimerTask(this);
		// cmt must be non-null here, because the key takes its container id from it.
		this.id = new TimerKey(cmt.ejbContainerId, timerId);
		jreTimer = ContainerTimerManager.timer;
		
		// If a transaction is active, the new timer is tied to its outcome. Failure to register
		// aborts construction with an EJBException.
		Transaction tx = currentTransaction();
		if (tx != null) {
			try {
				tx.registerSynchronization(new CreateTimerTxSynchronization(this));
			} 
			catch (Exception ex) 
			{
				throw new EJBException("Failed to add TX Synchronization on current transaction while creating a new timer", ex); 
			}
		} 
	}
	
	protected Transaction currentTransaction() {
		return cmt.currentTransaction();
	}
	
	TimerTask getTimerTask() {
		return timerTask;
	}

	/**
	 * Lets the timer manager process a timeout of this timer
	 */
	public void run() {
		cmt.handleTimer( this );
	}


	void setRemoved(boolean removed) {
		this.removed = removed;
	}


	boolean isRemoved() {
		return removed;
	}


	/**
	 * The access check runs before the removed check, so a caller denied access gets that
	 * exception even for a removed timer.
	 */
	protected void preInvoke() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
		cmt.checkTimerAccess(this);
		if (isRemoved()) throw new NoSuchObjectLocalException("Not allowed to invoke methods on a removed timer");
	}


	protected void postInvoke() throws IllegalStateException, NoSuchObjectLocalException, EJBException {
	}


	/**
	 * The synchronization is registered before anything is cancelled, so a failed registration
	 * leaves the timer untouched. The cancel itself takes effect at once, not at commit.
	 */
	public synchronized void cancel() throws IllegalStateException, NoSuchObjectLocalException, EJBException {

		preInvoke();
		Transaction tx = currentTransaction();

		if( tx != null ) {
			try {
				tx.registerSynchronization(new CancelTimerTxSynchronization(this));

			} catch (Exception e) {
				throw new EJBException("Failed to register Synchronization on current transaction, while canceling ejb timer");
			}
		}

		cmt.cancelTimer( this );
		setRemoved( true );
		postInvoke();
	}


	public long getTimeRemaining() throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		preInvoke();
		long result = 0;
		postInvoke();
		return result;
	}


	public Date getNextTimeout() throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		preInvoke();
		Date result = null;
		postInvoke();
		return result;
	}


	public Serializable getInfo() throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		preInvoke();
		postInvoke();
		return info;
	}


	public javax.ejb.TimerHandle getHandle() throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		TimerHandle handle = null;
		preInvoke();
		handle = new TimerHandleImpl(id.getContainerName(), id.getTimerId());
		postInvoke();
		return handle;

	}


	String getAppName()
	{
		return appName;
	}


	Object getEjbID()
	{
		return ejbId;
	}


	/**
	 * Get the next timeout without any access checks.
	 * The method should only be used by internal classes.
	 */
	Date getExpiration()
	{
		return expiration;
	}


	/**
	 * Used by subclasses to set the next expiration date
	 */
	void setExpiration(Date expiration)
	{
		this.expiration = expiration;
	}


	/**
	 * Will return the time interval between each timeout event
	 * or zero if this timer only will give a single event.
	 */
	long getInterval()
	{
		// Zero marks a single-event timer. updateTimer stores this value as the interval.
		return 0;
	}


	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof AbstractTimerImpl))
			return false;
		else
		{
			AbstractTimerImpl other = (AbstractTimerImpl)o;
			return id.equals(other.id);
		}
	}


	public int hashCode()
	{
		return id.hashCode();
	}


	/**
	 * Marks this timer as active again and reschedules it with a new task
	 */
	protected synchronized void reschedule()
	{
		// The removed flag is cleared first, so the rescheduled timer accepts calls again.
		removed = false;
		// A fresh task is needed because a java.util.TimerTask that was cancelled or already
		// scheduled cannot be scheduled again.
		timerTask = new MyTimerTask(this);
		cmt.schedule(this);
	}


	/**
	 * A timer expiration event has occurred. This is a notification from the
	 * timer manager so that this timer instance may let an interval timer
	 * reschedule or a delayed timer mark itself as removed or do other
	 * stuff depending on it's category.
	 */
	abstract void timerExpired();


	/**
	 * This method will be invoked from the {@link ContainerTimerManager} when adding a new timer or
	 * restoring old timers from database. The implementing class should then set upp the internal timer
	 * if this has not been done prior to the call of this method.
	 */
	protected abstract void schedule();
	
	
}
