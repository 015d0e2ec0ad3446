package com.obnefen.eas.api.tools;

/**
 * Command line command for restarting a system. A running server is required.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemRestart</td>
 * <td>-systemName</td>
 * <td>Name of system to restart.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemRestartCommand extends ManagementCommand
{

	/**
	 * The system name is the only option the class comment lists for a restart.
	 */
	public String getSystemName();
	public void setSystemName(String newsystemname);
}
