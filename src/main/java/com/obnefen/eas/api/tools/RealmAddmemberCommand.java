package com.obnefen.eas.api.tools;

/**
 * Command line command for adding a security principal to a security group in a
 * running servers security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmAddmember</td>        
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-group</td>
 * <td>The name of the group.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>The user to add as a member of the group.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmAddmemberCommand extends ManagementCommand {
	
	/**
	 * The user is added to this group, and both are looked up in the realm given by setRealm.
	 */
	public String getGroup ();
	public String getUser ();
	public void setGroup (String newgroup);
	public void setUser (String newuser);
	
	public void setRealm(String newrealm);
	public String getRealm();
}
