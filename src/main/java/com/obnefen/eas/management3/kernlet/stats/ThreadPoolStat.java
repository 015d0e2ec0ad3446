/*
 * A plain serializable bean that holds one thread pool reading: a timestamp and four counts. Each
 * value is read and written only through its own getter and setter.
 */
package com.obnefen.eas.management3.kernlet.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * One sample of a thread pool.
 */
public class ThreadPoolStat implements Serializable
{
	/**
	 * Null until set; the setter keeps the given Date object itself rather than a copy.
	 */
	protected Date date;
	/**
	 * Counts start at zero and are stored unchecked, with nothing tying active or current threads
	 * to the maximum.
	 */
	protected long activeThreads;
	protected long currentThreads;
	protected long jobsInQueue;
	protected long maxThreads;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getActiveThreads() {
		return activeThreads;
	}

	public void setActiveThreads(long activeThreads) {
		this.activeThreads = activeThreads;
	}

	public long getCurrentThreads() {
		return currentThreads;
	}

	public void setCurrentThreads(long currentThreads) {
		this.currentThreads = currentThreads;
	}

	public long getJobsInQueue() {
		return jobsInQueue;
	}

	public void setJobsInQueue(long jobsInQueue) {
		this.jobsInQueue = jobsInQueue;
	}

	public long getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(long maxThreads) {
		this.maxThreads = maxThreads;
	}
}
