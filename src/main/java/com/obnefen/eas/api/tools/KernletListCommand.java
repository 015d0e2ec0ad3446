package com.obnefen.eas.api.tools;

/**
 * Command line command for listing kernlets that are installed in a running
 * server.
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center">KernletList</td>
 * <td align="center" rowspan="0">-</td>
 * <td>No options.</td>
 * </tr>
 * <tr>
 * </tr>
 * </tbody>
 * </table>
 */
public interface KernletListCommand extends ManagementCommand
{
}
