package com.obnefen.eas.api.tools;

/**
 * Command line command for listing security groups that a user belongs to in a
 * running servers security realm.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmListuser</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-user</td>
 * <td>The name of the user.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmListuserCommand extends ManagementCommand {
	
	public String getUser ();
	public void setUser (String newuser);
	/**
	 * Returns the groups found for the user set by setUser. Named return rather than get, so it is
	 * no bean property.
	 */
	public GroupList returnGroupList ();
	

	public void setRealm(String newrealm);
	public String getRealm();
	
}
