package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a thread pool in a running server.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">ThreadPoolRemove</td>
 * <td>-name</td>
 * <td>Thread pool name.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ThreadPoolRemoveCommand extends ManagementCommand {

	/**
	 * The pool is identified by name, the value given to ThreadPoolCreateCommand.setName.
	 */
	public String getName ();
	public void setName (String newname);
}
