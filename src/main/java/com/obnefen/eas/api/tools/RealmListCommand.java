package com.obnefen.eas.api.tools;

/**
 * Command line command for listing principal groups and users in a running
 * servers security realm.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">RealmList</td>
 * <td>-realm</td>
 * <td>The realm to list users and group in.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmListCommand extends ManagementCommand {

	/**
	 * Named return rather than get, so bean introspection does not treat the principal list as a
	 * property.
	 */
	public GroupList[] returnPrincipalList();
	
	public void setRealm (String newrealm);
	
	public String getRealm();
}
