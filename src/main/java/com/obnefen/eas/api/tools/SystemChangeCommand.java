package com.obnefen.eas.api.tools;

/**
 * Command line command for changing a system. A running server is required.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">SystemChange</td>
 * <td>-systemName</td>
 * <td>Name of system to change.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface SystemChangeCommand extends SystemCreateCommand
{

}
