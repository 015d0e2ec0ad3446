/*
 * Adds four counters to the base statistic, filled in only through setters; the class computes
 * nothing, so keeping count, minTime, maxTime and totalTime consistent with one another is left to
 * whoever sets them.
 */
package com.obnefen.eas.api.management.util;

import javax.management.j2ee.statistics.TimeStatistic;

/**
 * Number of invocations and the minimum, maximum and total time they took.
 */
public class TimeStatisticImpl extends StatisticImpl implements TimeStatistic
{
	protected long count;
	protected long minTime;
	protected long maxTime;
	protected long totalTime;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
}
