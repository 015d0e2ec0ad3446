package com.obnefen.eas.api.tools;

import java.util.Properties;

/**
 * Command line command for installing a kernlet in a running server.
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">KernletInstall</td>
 * <td>
 * -kernletName
 * <i>kernletName</i>
 * </td>
 * <td>Name of kernlet to install.</td>
 * </tr>
 * <td></td>
 * <td>
 * -kernletClassName
 * <i>fully-qualified-kernlet-class</i>
 * </td>
 * <td>Name of the Kernlet class.</td>
 * </tr>
 * <tr>
 * 
 * </tr>
 * </tbody>
 * </table>
 */
public interface KernletInstallCommand extends ManagementCommand
{

	/**
	 * Kernlet name and class name are the options the class comment lists. Properties and
	 * reinstall have no listed option.
	 */
	public String getKernletName();
	public void setKernletName (String newkernletname);
	
	/**
	 * Extra configuration for the kernlet, carried as java.util.Properties.
	 */
	public Properties getKernletProperties();
	public void setKernletProperties(Properties newprop);
	
	public String getKernletClassName();
	public void setKernletClassName(String newkernletclassname);
	
	public boolean getReinstall ();	
	public void setReinstall (boolean newreinstall);
}
