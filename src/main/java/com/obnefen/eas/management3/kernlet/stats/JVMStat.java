/*
 * A plain serializable bean that holds one reading of the virtual machine: a timestamp, the uptime
 * and five heap figures. Each value is read and written only through its own getter and setter.
 */
package com.obnefen.eas.management3.kernlet.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * One sample of the virtual machine's heap and uptime.
 */
public class JVMStat implements Serializable
{
	/**
	 * Null until set; the setter stores the caller's Date object, not a copy, so later changes to
	 * that object show here.
	 */
	protected Date date;
	protected long upTime;
	/**
	 * The setters store values as given: nothing keeps the size between the water marks or the
	 * marks between the bounds, and every figure starts at zero.
	 */
	protected long heapSize;
	protected long heapSizeHighWaterMark;
	protected long heapSizeLowerWaterMark;
	protected long heapSizeLowerBound;
	protected long heapSizeUpperBound;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getUpTime() {
		return upTime;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}

	public long getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(long heapSize) {
		this.heapSize = heapSize;
	}

	public long getHeapSizeHighWaterMark() {
		return heapSizeHighWaterMark;
	}

	public void setHeapSizeHighWaterMark(long heapSizeHighWaterMark) {
		this.heapSizeHighWaterMark = heapSizeHighWaterMark;
	}

	public long getHeapSizeLowerWaterMark() {
		return heapSizeLowerWaterMark;
	}

	public void setHeapSizeLowerWaterMark(long heapSizeLowerWaterMark) {
		this.heapSizeLowerWaterMark = heapSizeLowerWaterMark;
	}

	public long getHeapSizeLowerBound() {
		return heapSizeLowerBound;
	}

	public void setHeapSizeLowerBound(long heapSizeLowerBound) {
		this.heapSizeLowerBound = heapSizeLowerBound;
	}

	public long getHeapSizeUpperBound() {
		return heapSizeUpperBound;
	}

	public void setHeapSizeUpperBound(long heapSizeUpperBound) {
		this.heapSizeUpperBound = heapSizeUpperBound;
	}
}
