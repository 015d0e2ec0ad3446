package com.obnefen.eas.api.tools;

/**
 * Command line command for waiting for a server to start.
 * <p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="4">ServerWait</td>
 * <td>-logCategory</td>
 * <td>The log Category of the server during waiting.</td>
 * </tr>
 * <tr>
 * <td>-logLevel</td>
 * <td>The log level of the server during waiting.</td>
 * </tr>
 * <tr>
 * <td>-timeout</td>
 * <td>The maximum time to wait for the server to start.</td>
 * </tr>
 * <tr>
 * <td>-interval</td>
 * <td>The time to wait between trying to connect to the server.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerWaitCommand extends ManagementCommand
{
	
	/**
	 * Gets the log category to use during waiting
	 */
	public String getLogCategory();

	/**
	 * Gets the log level to use during waiting
	 */
	public String getLogLevel();

	/**
	 * Sets the log category to use during waiting
	 */
	public void setLogCategory(String logCategory);

	/**
	 * Sets the log level to use during waiting
	 */
	public void setLogLevel(String logLevel);
	
	/**
	 * The timeout caps the whole wait, and the interval spaces the connection attempts. With the
	 * same unit, interval 1000 and timeout 10000 leave room for about ten attempts.
	 */
	public void setTimeout(int timeout);
	
	public int getTimeout();
	
	public void setInterval(int interval);

	public int getInterval();
}
