package com.obnefen.eas.management3.kernlet;

import java.io.Serializable;

/**
 * The sampling settings of one statistics category: whether it is enabled, its interval in seconds and how many samples it keeps.
 */
public class StatsConfigDescription implements Serializable
{
	protected String name;
	protected boolean enabled;
	protected int interval;
	protected int history;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getHistory() {
		return history;
	}

	public void setHistory(int history) {
		this.history = history;
	}
}
