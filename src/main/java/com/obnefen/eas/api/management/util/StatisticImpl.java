/*
 * Mutable holder for one JSR-77 statistic: each setter stores its argument as given and the
 * matching getter returns it unchanged, with no checks, defaults beyond Java's zero and null, or
 * derived values.
 */
package com.obnefen.eas.api.management.util;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/**
 * A JSR-77 statistic: its name, unit and description, and the times of its first and of its last
 * sample.
 */
public class StatisticImpl implements Statistic, Serializable
{
	/**
	 * Fields are protected, so subclasses such as TimeStatisticImpl can read and write them
	 * directly as well as through the accessors.
	 */
	protected String name;
	protected String unit;
	protected String description;
	/**
	 * Both times are plain longs kept exactly as set, and nothing here makes lastSampleTime come
	 * after startTime.
	 */
	protected long startTime;
	protected long lastSampleTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getLastSampleTime() {
		return lastSampleTime;
	}

	public void setLastSampleTime(long lastSampleTime) {
		this.lastSampleTime = lastSampleTime;
	}
}
