package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a system. A running server is required.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemRemove</td>
 * <td>-systemName</td>
 * <td>Name of the system to remove.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemRemoveCommand extends ManagementCommand
{

	/**
	 * Returns the name of the system that should be removed.
	 */
	public String getSystemName();

	/**
	 * Sets the name of the system that should be removed.
	 */
	public void setSystemName(String name);
}
