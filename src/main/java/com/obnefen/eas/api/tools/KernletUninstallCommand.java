package com.obnefen.eas.api.tools;

/**
 * Command line command for uninstalling a kernlet. A running server is required.
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">KernletUninstall</td>
 * <td>-kernletName</td>
 * <td>Name of the kernlet to uninstall.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface KernletUninstallCommand extends ManagementCommand
{

	/**
	 * The kernlet is identified by name alone, the value given to
	 * KernletInstallCommand.setKernletName.
	 */
	public String getKernletName ();
	
	public void setKernletName (String newkernletname);
}
