/*
 * A plain serializable bean that holds one pool reading: a timestamp and three connection counts.
 * Each value is read and written only through its own getter and setter, and the class has no
 * logic of its own.
 */
package com.obnefen.eas.management3.kernlet.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * One sample of a JDBC connection pool.
 */
public class JDBCPoolStat implements Serializable
{
	/**
	 * Null until set; the setter keeps the given Date object itself, not a copy.
	 */
	protected Date date;
	/**
	 * All counts start at zero and are stored as given.
	 */
	protected long usedPooledConnections;
	protected long freePooledConnections;
	protected long maxPooledConnections;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getUsedPooledConnections() {
		return usedPooledConnections;
	}

	public void setUsedPooledConnections(long usedPooledConnections) {
		this.usedPooledConnections = usedPooledConnections;
	}

	public long getFreePooledConnections() {
		return freePooledConnections;
	}

	public void setFreePooledConnections(long freePooledConnections) {
		this.freePooledConnections = freePooledConnections;
	}

	public long getMaxPooledConnections() {
		return maxPooledConnections;
	}

	public void setMaxPooledConnections(long maxPooledConnections) {
		this.maxPooledConnections = maxPooledConnections;
	}
}
