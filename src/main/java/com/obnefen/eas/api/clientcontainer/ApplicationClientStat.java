package com.obnefen.eas.api.clientcontainer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * What the client administration knows of one running application client: its name, when it
 * last polled for messages and when its user was last active. A new client has not been active.
 */
public class ApplicationClientStat implements Serializable {

	private String name;
	private long lastPollTimestamp = -1;
	private long lastActiveTimestamp = -1;

	public ApplicationClientStat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getLastPollTimestamp() {
		return lastPollTimestamp;
	}

	public void setLastPollTimestamp(long lastPollTimestamp) {
		this.lastPollTimestamp = lastPollTimestamp;
	}

	public long getLastActiveTimestamp() {
		return lastActiveTimestamp;
	}

	public void setLastActiveTimestamp(long lastActiveTimestamp) {
		this.lastActiveTimestamp = lastActiveTimestamp;
	}

	public String toString(DateFormat format) {
		return name + ", last poll: " + format.format(new Date(lastPollTimestamp))
			+ ", last active: "
			+ (lastActiveTimestamp == -1 ? "never" : format.format(new Date(lastActiveTimestamp)));
	}
}
