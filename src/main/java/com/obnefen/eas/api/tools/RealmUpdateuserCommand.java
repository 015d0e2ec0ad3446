package com.obnefen.eas.api.tools;

/**
 * Command line command for updating a users password in a running servers
 * security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmUpdateuser</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>User name.</td>
 * </tr>
 * <tr>
 * <td>-password</td>
 * <td>New password.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmUpdateuserCommand extends ManagementCommand {

	/**
	 * New password for the realm user. As in RealmAdduserCommand, these are separate from the
	 * inherited username and password used to reach the Management EJB.
	 */
	public String getRealmPassword ();
	public String getRealmUser ();
	public void setRealmPassword (String newpassword);
	public void setRealmUser(String newuser);
	
	public void setRealm(String newrealm);
	public String getRealm();
}
