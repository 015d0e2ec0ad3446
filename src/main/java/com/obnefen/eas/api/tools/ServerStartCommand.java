package com.obnefen.eas.api.tools;

/**
 * Command line command for starting a server.
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">ServerStart</td>
 * <td>-debug</td>
 * <td>Debug flag.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-devel</td>
 * <td>Development flag.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-node</td>
 * <td>Startup node of multiserver configuration (optional).</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-redir</td>
 * <td>Redirect console to a file <i>domainDir</i>/logs/<i>serverName</i>.out
 * </td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-safeMode</td>
 * <td>Starts with only basic services.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerStartCommand extends ManagementCommand
{

	public boolean isDebug();
	public boolean isDevel();
	/**
	 * The node is optional and only matters for a multiserver configuration.
	 */
	public String getNode();
	
	public void setDebug(boolean newdebug);
    public void setDevel(boolean newdevel);
    public void setNode(String newnode);
    /**
     * Redirect writes the console to <domainDir>/logs/<serverName>.out. For example, server web1
     * gives <domainDir>/logs/web1.out.
     */
    public void setRedir(boolean newredir);
    public void setSafeMode(boolean newsafemode);
}
