/*
 * Creates a JMS destination on the server's JMS resource MBean through the management EJB. The
 * setters fill the names and the retransmission options, and validate requires the domain, server,
 * JNDI name and one of the two kinds. execute derives the destination name and type and sends
 * everything in one createDestination call.
 */
package com.obnefen.eas.toolcommands.jms;

import com.obnefen.eas.api.tools.JMSCreateDestinationCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class JMSCreateDestinationCommandImpl extends AbstractManagementCommand
		implements JMSCreateDestinationCommand {

	protected String description;
	protected String destinationName;
	protected String jndiName;
	/** -1 leaves retransmission unlimited. */
	protected int maxRetransmit = -1;
	/**
	 * Stays 0 unless set and is sent as it is.
	 */
	protected int retransmitDelay;
	/**
	 * May stay null; it is then passed on as null.
	 */
	protected String errorDestination;
	protected String kind;

	/**
	 * Creates the destination, with its retransmission options, on the server's JMSResource.
	 * Without a name the JNDI name is used, with '/' as '_'.
	 */
	public void execute() throws Exception {
		// This is the same JMSResource MBean the connection factory command uses: for domain "d"
		// and server "s", d:j2eeType=JMSResource,name=JMS,J2EEServer=s.
		ObjectName oname = new ObjectName(getDomainName() + ":j2eeType=JMSResource,name=JMS"
				+ ",J2EEServer=" + getServerName());
		// With no destination name, "topic/news" becomes "topic_news"; validate has ensured the
		// JNDI name is not null.
		String name = getDestinationName() != null ? getDestinationName() : getJndiName().replace('/', '_');
		// The type is "javax.jms." followed by the kind, so only the validated kinds give a usable
		// name. The two ints are boxed for the argument array but declared as "int" in the
		// signature, which must match entry for entry.
		getManagementEJB().invoke(oname, "createDestination",
				new Object[] { name, getDescription(), getJndiName(), "javax.jms." + getKind(),
							   new Integer(getMaxRetransmit()), new Integer(getRetransmitDelay()),
							   getErrorDestination() },
				new String[] { String.class.getName(), String.class.getName(),
							   String.class.getName(), String.class.getName(),
							   Integer.TYPE.getName(), Integer.TYPE.getName(),
							   String.class.getName() });
	}

	/**
	 * Retransmission values and the error destination are not checked, so -1, 0 or any other int
	 * passes.
	 */
	public boolean validate() {
		if (getDomainName() == null || getDomainName().length() == 0) {
			commandLog.error("Domain name not specified");
			return false;
		}
		if (getServerName() == null || getServerName().length() == 0) {
			commandLog.error("Server name not specified");
			return false;
		}
		if (getJndiName() == null || getJndiName().length() == 0) {
			commandLog.error("JNDI name not specified");
			return false;
		}
		if (!QUEUE_KIND.equals(getKind()) && !TOPIC_KIND.equals(getKind())) {
			commandLog.error("Kind must be " + QUEUE_KIND + " or " + TOPIC_KIND);
			return false;
		}
		return true;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public int getMaxRetransmit() {
		return maxRetransmit;
	}

	public void setMaxRetransmit(int maxRetransmit) {
		this.maxRetransmit = maxRetransmit;
	}

	public int getRetransmitDelay() {
		return retransmitDelay;
	}

	public void setRetransmitDelay(int retransmitDelay) {
		this.retransmitDelay = retransmitDelay;
	}

	public String getErrorDestination() {
		return errorDestination;
	}

	public void setErrorDestination(String errorDestination) {
		this.errorDestination = errorDestination;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}
}
