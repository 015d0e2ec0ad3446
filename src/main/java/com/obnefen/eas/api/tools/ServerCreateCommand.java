package com.obnefen.eas.api.tools;

/**
 * Command line command for copying new domain templates to the current domain.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">ServerCreate</td>
 * <td>-domainDir</td>
 * <td>Path to domain directory.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerCreateCommand extends ManagementCommand
{

	/**
	 * The server name has no option in the class comment. The domain directory is the one listed
	 * option.
	 */
	public String getServer();
	public void setServer(String newserver);
	
	public String getDomainDir();
	public void setDomainDir(String newdomaindir);

}
