package com.obnefen.eas.api.tools;

/**
 * Command line command for creating a JMS destination.
 * </p>
 *
 * <table border="1" cellpadding="2" cellspacing="2" width="100%">
 * <tbody>
 * <tr>
 * <td align="center" rowspan="2">JMSCreateDestination</td>
 * <td>-destinationName</td>
 * <td>Name of the destination.</td>
 * </tr>
 * <tr>
 * <td>-kind</td>
 * <td>Type of destination (supported values are: <code>Queue</code> or
 * <code>Topic</code>).</td>
 * </tr>
 * <tr>
 * <td align="center" rowspan="4">Optional</td>
 * <td>-maxRetransmit</td>
 * <td>Maximum number of retransmission of messages to this destination.</td>
 * </tr>
 * <tr>
 * <td>-retransmitDelay</td>
 * <td>Time[ms] to wait between retransmission of messages to this destination.</td>
 * </tr>
 * <tr>
 * <td>-errorDestination</td>
 * <td>Name of error destination for messages that cannot be delivered.</td>
 * </tr>
 * <tr>
 * <td>-jndiName</td>
 * <td>JNDI name to bind to. <code>jms/<i>destinationName</i></code> is used
 * if not specified.</td>
 * </tr>
 * </tbody>
 * </table>
 *
 */
public interface JMSCreateDestinationCommand extends ManagementCommand {

	/**
	 * Type of destination (supported values are <code>Queue</code> or
	 * <code>Topic</code>).
	 */
	public static final String QUEUE_KIND = "Queue";
	/**
	 * Pass these constants to setKind rather than literals, so the spelling matches the two kinds
	 * the class comment lists.
	 */
	public static final String TOPIC_KIND = "Topic";
	
	public String getDescription ();
	public String getDestinationName ();
	/**
	 * When no JNDI name is set, the class comment gives jms/<destinationName>, so the destination
	 * name also decides the default binding.
	 */
	public String getJndiName ();
	public int getMaxRetransmit ();
	/**
	 * The delay is in milliseconds. As an int, the largest delay is 2147483647 ms, about 24.8
	 * days.
	 */
	public int getRetransmitDelay ();
	public String getErrorDestination ();
	public String getKind ();
	
	public void setDescription(String newdescription);
	public void setDestinationName(String newdestinationname);
	public void setJndiName(String newjndiname);

	public void setMaxRetransmit(int newmaxretransmit);
	public void setRetransmitDelay(int newretransmitdelay);
	public void setErrorDestination(String newerrordestination);
	public void setKind(String newkind);
}
