package com.obnefen.eas.api.tools;

/**
 * Command line command for setting the security realm of a system.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">SystemSetRealm</td>
 * <td>-systemName</td>
 * <td>Name of system.</td>
 * </tr>
 * <tr>
 * <td>-realm</td>
 * <td>Name of security realm.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemSetRealmCommand extends ManagementCommand {

	public String getSystemName();
    public void setSystemName(String newSystemName);
	/**
	 * Name of the security realm, the value RealmCreateCommand.setRealmName gives a realm.
	 */
	public String getRealm();
	public void setRealm(String newRealm);
	
}
