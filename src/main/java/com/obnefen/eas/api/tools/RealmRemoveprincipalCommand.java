package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a security realm principal from a running
 * servers security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">RealmRemoveprincipal</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>The name of the user.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmRemoveprincipalCommand extends ManagementCommand {
	
	/**
	 * The user is removed from the realm itself. RealmRemovememberCommand instead takes a user out
	 * of one group.
	 */
	public String getUser ();
	public void setUser (String newuser);
	
	public void setRealm(String newrealm);
	public String getRealm();
}
