package com.obnefen.eas.api.tools;

/**
 * Command line command for importing server configuration from template files
 * and merging those into the domain information file of the current domain.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">ServerImport</td>
 * <td>-server</td>
 * <td>The server to import config for.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-file</td>
 * <td>File name of jar file.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ServerImportCommand extends ManagementCommand
{

	/**
	 * The jar file to import from. Its configuration is merged into the current domain's
	 * information file.
	 */
	public String getFile();
	public String getServer();
	public void setFile(String newFile);
	public void setServer(String newServer);
}
