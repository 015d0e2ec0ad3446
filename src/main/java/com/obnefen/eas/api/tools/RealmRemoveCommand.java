package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a security realm from a running server.
 *  </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">RealmRemove</td>
 * <td>-realmName</td>
 * <td>The name of the realm to remove.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmRemoveCommand extends ManagementCommand {

	/**
	 * Here the realm is set as realmName, while the user and member commands use setRealm for the
	 * same role.
	 */
	public String getRealmName ();
	
	public void setRealmName (String newrealmname);
}
