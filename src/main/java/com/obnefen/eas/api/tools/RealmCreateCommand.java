package com.obnefen.eas.api.tools;

import java.util.Map;

/**
 * Command line command for creating a security realm in a running server.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="4">RealmCreate</td>
 * <td>-realmName</td>
 * <td>The name of the realm.</td>
 * </tr>
 * <tr>
 * <td>-realmClass</td>
 * <td>The class of the realm.</td>
 * </tr>
 * <tr>
 * <td>-realmProperties</td>
 * <td>The properties of the realm.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>-description</td>
 * <td>Description.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmCreateCommand extends ManagementCommand
{

	/**
	 * RealmChangeCommand extends this interface unchanged, so these setters also drive realm
	 * changes.
	 */
	public String getRealmName ();
	public String getRealmClass ();
	public String getRealmProperties ();	
	public void setRealmName(String newrealmname);
	public void setRealmClass(String newrealmclass);
	public void setRealmProperties(String newrealmproperties);
	/**
	 * A raw Map with no declared key or value types, so callers cast entries themselves.
	 */
	public Map getExtraPrefs();
	public void setExtraPrefs(Map newmap);
	public void setDescription (String newdescription);
}
