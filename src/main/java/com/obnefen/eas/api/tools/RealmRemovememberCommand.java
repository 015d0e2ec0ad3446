package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a security principal from a security group
 * in a running servers security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmRemovemember</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-group</td>
 * <td>The name of the group.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>The user to remove as a member of the group.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmRemovememberCommand extends ManagementCommand {
	
	/**
	 * Mirrors RealmAddmemberCommand accessor for accessor, so both can be filled from the same
	 * group, user and realm values.
	 */
	public String getGroup ();
	public String getUser ();
	public void setGroup (String newgroup);
	public void setUser (String newuser);
	
	public void setRealm(String newrealm);
	public String getRealm();
}
