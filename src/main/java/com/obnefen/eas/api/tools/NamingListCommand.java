package com.obnefen.eas.api.tools;

/**
 * Command line command for listing the JNDI naming context of a running server.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">NamingList</td>
 * <td>-path</td>
 * <td>Reference path.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface NamingListCommand extends ManagementCommand
{


	/**
	 * Path in the JNDI naming context whose entries the command lists.
	 */
	public void setPath(String newpath);
	public String getPath();
}
