package com.obnefen.eas.api.tools;

/**
 * Command line command for creating a security group in a running servers
 * security realm.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmAddgroup</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * <td>-group</td>
 * <td>The name of the group to be created.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmAddgroupCommand extends ManagementCommand {

	/**
	 * Name of the group to create. The realm it goes into is set separately with setRealm.
	 */
	public String getGroup();
	public void setGroup(String newgroupname);
	public void setRealm(String newrealm);
	public String getRealm();
}
