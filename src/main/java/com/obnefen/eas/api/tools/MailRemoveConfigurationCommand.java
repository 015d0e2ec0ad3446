package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a Mail configuration. A running server is
 * required.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">MailRemoveConfiguration</td>
 * <td>-name</td>
 * <td>Name of configuration to remove.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface MailRemoveConfigurationCommand extends ManagementCommand
{

	/**
	 * The configuration is removed by name, the value given to
	 * MailCreateConfigurationCommand.setName.
	 */
	public String getName ();
	public void setName (String newname);
}
