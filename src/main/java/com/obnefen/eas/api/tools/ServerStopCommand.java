package com.obnefen.eas.api.tools;

/**
 * Command line command for stopping a server using the ManagementEJB.
 * <p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">ServerStop</td>
 * <td>-logCategory</td>
 * <td>The log Category of the server during shutdown.</td>
 * </tr>
 * <tr>
 * <td>-logLevel</td>
 * <td>The log level of the server during shutdown.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerStopCommand extends ManagementCommand
{

	/**
	 * Gets the log category to use during shutdown
	 */
	public String getLogCategory();

	/**
	 * Gets the log level to use during the shutdown
	 */
	public String getLogLevel();

	/**
	 * Sets the log category to use during the shutdown
	 */
	public void setLogCategory(String logCategory);

	/**
	 * Sets the log level to use during the shutdown
	 */
	public void setLogLevel(String logLevel);
}
