package com.obnefen.eas.api.tools;

/**
 * Command line command for exporting server configuration to a domain information
 * file.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">ServerExport</td>
 * <td>-server</td>
 * <td>The server to export config for.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-file</td>
 * <td>Domain information file to create and add server configuration to.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerExportCommand extends ManagementCommand
{

	/**
	 * The domain information file to create and fill with the named server's configuration.
	 */
	public String getFile();
	public String getServer();
	public void setFile(String newFile);
	public void setServer(String newServer);
}
