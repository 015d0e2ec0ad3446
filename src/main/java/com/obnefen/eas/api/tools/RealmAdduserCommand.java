package com.obnefen.eas.api.tools;

/**
 * Command line command for creating a user in a running servers security realm.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="4">RealmAdduser</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>User name.</td>
 * </tr>
 * <tr>
 * <td>-password</td>
 * <td>User password.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmAdduserCommand extends ManagementCommand {
	/**
	 * Realm user and password are separate from getUsername/getPassword in ManagementCommand,
	 * which are used to look up the Management EJB.
	 */
	public String getRealmPassword();
	public String getRealmUser();
	public void setRealmPassword(String newpassword);
	public void setRealmUser(String newuser);
	
	public void setRealm(String newrealm);
	public String getRealm();
}
