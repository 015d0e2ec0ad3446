package com.obnefen.eas.api.tools;

/**
 * Command line command for creating a thread pool in a running server.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">ThreadPoolCreate</td>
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
public interface ThreadPoolCreateCommand extends ManagementCommand {
	
	public String getName();

	public void setName(String newthreadPoolName);

	public String getDescription();

	public void setDescription(String newdescription);

	/**
	 * Same accessors as ThreadPoolChangeCommand but with no inheritance between them, so changes
	 * to one interface do not carry to the other.
	 */
	public int getMaxThreadCount();

	public void setMaxThreadCount(int newmaxCount);
}
