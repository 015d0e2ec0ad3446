package com.obnefen.eas.api.tools;

/**
 * Command line command for listing users in a user specific security group in a
 * running servers security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmListgroup</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-group</td>
 * <td>The name of the group.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmListgroupCommand extends ManagementCommand {
	public String getGroup();
	public void setGroup(String newgroup);
	/**
	 * Named return rather than get, so it is no bean property. It holds the listing for the group
	 * set by setGroup.
	 */
	public GroupList returnGroupList();
	
	public void setRealm(String newrealm);
	public String getRealm();
}
