package com.obnefen.eas.api.tools;

/**
 * Interface for commands that can generate a schedule for regularly updating
 * management data from a running server.
 */
public interface ManagementClientCommand extends ManagementCommand
{

	/**
	 * Returns the update interval for the update schedule.
	 */
	public String getUpdateInterval();

	/**
	 * Sets the update interval for the update schedule.
	 */
	public void setUpdateInterval(String interval);

}
