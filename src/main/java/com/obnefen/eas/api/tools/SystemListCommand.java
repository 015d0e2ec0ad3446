package com.obnefen.eas.api.tools;

/**
 * Command line command for listing the systems of a running server.
 * <p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">SystemList</td>
 * <td align="center" rowspan="0">-</td>
 * <td>No options.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemListCommand extends ManagementCommand
{
	/**
	 * Returns a list containing the names of the systems of the current managed
	 * server.
	 */
	public String[] returnSystemList();
}
