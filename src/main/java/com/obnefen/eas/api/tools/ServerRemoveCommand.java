package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a domain. A running server is required.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">ServerRemove</td>
 * <td>-server</td>
 * <td>The server to remove config for.</td>
 * </tr>
 * <tr>
 * <td>-domainDir</td>
 * <td>Domain dir of domain to remove.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerRemoveCommand extends ManagementCommand
{

	/**
	 * The class comment lists both the server and the domain directory for a removal.
	 */
	public String getDomainDir();
	public String getServer();
	public void setDomainDir(String newDomaindir);
	public void setServer(String newServer);
}
