package com.obnefen.eas.api.tools;

/**
 * Command line command for changing realm settings in a running server.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="3">RealmChange</td>
 * <td>-realmName</td>
 * <td>Name of the realm to change.</td>
 * </tr>
 * <tr>
 * <td>-realmClass</td>
 * <td>Name of realm class.</td>
 * </tr>
 * <tr>
 * <td>-realmProperties</td>
 * <td>Name of a properties file with the realm properties to change.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface RealmChangeCommand extends RealmCreateCommand {

}
