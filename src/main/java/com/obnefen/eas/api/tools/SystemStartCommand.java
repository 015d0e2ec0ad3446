package com.obnefen.eas.api.tools;

/**
 * Command line command for starting a system. A running server is required.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemStart</td>
 * <td>-systemName</td>
 * <td>Name of system to start.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemStartCommand extends ManagementCommand
{
	/**
	 * Only the system named here is started. SystemStartAllCommand starts every system and takes
	 * no name.
	 */
	public String getSystemName();

	public void setSystemName(String newsystemname);

}
