package com.obnefen.eas.api.tools;

/**
 * Command line command for stopping a system. A running server is required.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemStop</td>
 * <td>-systemName</td>
 * <td>Name of system to stop.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemStopCommand extends ManagementCommand
{
	/**
	 * Same system name accessors as SystemStartCommand and SystemRestartCommand, so one name can
	 * drive each.
	 */
	public String getSystemName();

	public void setSystemName(String newsystemname);
}
