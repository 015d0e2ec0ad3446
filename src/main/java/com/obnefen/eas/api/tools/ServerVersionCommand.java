package com.obnefen.eas.api.tools;

/**
 * Command line command for getting the version of a running server.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">ServerVersion</td>
 * <td align="center" rowspan="0">-</td>
 * <td>No options.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerVersionCommand extends ManagementCommand
{
	/**
	 * Returns the server version information. 
	 */
	public String returnVersion();
	
	/**
	 * The server name can be set even though the class comment lists no options. returnVersion is
	 * not a bean getter.
	 */
	public String getServer();

	public void setServer(String newServer);
}
