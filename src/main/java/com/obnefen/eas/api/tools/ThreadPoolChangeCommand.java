package com.obnefen.eas.api.tools;

/**
 * Command line command for changing a thread pool in a running server.
 * </p>
 * 
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">ThreadPoolChange</td>
 * <td>-name</td>
 * <td>Thread pool name.</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 */
public interface ThreadPoolChangeCommand extends ManagementCommand
{

	/**
	 * The max thread count is an int with no stated lower bound. The name selects the pool to
	 * change.
	 */
	public int getMaxThreadCount();

	public void setMaxThreadCount(int newmaxCount);

	public String getName();

	public void setName(String newthreadPoolName);

	public String getDescription();

	public void setDescription(String newdescription);

}
