package com.obnefen.eas.api.tools;

/**
 * Command line command for changing a Mail configuration. A running server is
 * required.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">MailChangeConfiguration</td>
 * <td>-name</td>
 * <td>Name of the config.</td>
 * </tr>
 * <tr>
 * <td>-jndiName</td>
 * <td>Jndi name to bind to. <code>mail/<i>name</i></code> is used if not
 * specified.</td>
 * </tr>
 * <tr>
 * <td align="center" rowspan="4">Optional</td>
 * <td>-description</td>
 * <td>Description.</td>
 * </tr>
 * <tr>
 * <td>-mailFrom</td>
 * <td>From address displayed with the sent mails.</td>
 * </tr>
 * <tr>
 * <td>-mailUser</td>
 * <td>Mail user.</td>
 * </tr>
 * <tr>
 * <td>-mailHost</td>
 * <td>Mail host.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface MailChangeConfigurationCommand
		extends
			MailCreateConfigurationCommand
{

}
