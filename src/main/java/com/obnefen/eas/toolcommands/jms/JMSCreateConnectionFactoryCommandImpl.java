/*
 * Creates a JMS connection factory on the server's JMS resource MBean through the management EJB.
 * validate requires the domain, server and JNDI name, and a kind equal to QUEUE_KIND or
 * TOPIC_KIND. execute then derives the factory name and interface name from those values and sends
 * seven strings in one createConnectionFactory call.
 */
package com.obnefen.eas.toolcommands.jms;

import com.obnefen.eas.api.tools.JMSCreateConnectionFactoryCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class JMSCreateConnectionFactoryCommandImpl extends AbstractManagementCommand
		implements JMSCreateConnectionFactoryCommand {

	/**
	 * Client ID, description, user name and password are optional and are passed as null when
	 * unset.
	 */
	protected String clientID;
	protected String description;
	protected String factoryName;
	protected String jndiName;
	protected String kind;
	protected String factoryPassword;
	protected String factoryUserName;

	/**
	 * Creates the factory on the server's JMSResource. Without a name the JNDI name is used, with
	 * '/' as '_'; user and password left out give the server's defaults.
	 */
	public void execute() throws Exception {
		// For domain "d" and server "s" this names d:j2eeType=JMSResource,name=JMS,J2EEServer=s.
		ObjectName oname = new ObjectName(getDomainName() + ":j2eeType=JMSResource,name=JMS"
				+ ",J2EEServer=" + getServerName());
		// The fallback needs a non-null JNDI name, which validate ensures; "jms/orders" becomes
		// "jms_orders".
		String name = getFactoryName() != null ? getFactoryName() : getJndiName().replace('/', '_');
		// The kind is spliced into the interface name, so kind K gives
		// "javax.jms.KConnectionFactory"; this is why validate allows only the two kind constants.
		getManagementEJB().invoke(oname, "createConnectionFactory",
				new Object[] { name, getDescription(), getJndiName(),
							   "javax.jms." + getKind() + "ConnectionFactory",
							   getFactoryUserName(), getFactoryPassword(), getClientID() },
				new String[] { String.class.getName(), String.class.getName(),
							   String.class.getName(), String.class.getName(),
							   String.class.getName(), String.class.getName(),
							   String.class.getName() });
	}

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
		// A null kind fails too, since equals on a constant returns false for null.
		if (!QUEUE_KIND.equals(getKind()) && !TOPIC_KIND.equals(getKind())) {
			commandLog.error("Kind must be " + QUEUE_KIND + " or " + TOPIC_KIND);
			return false;
		}
		return true;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getFactoryPassword() {
		return factoryPassword;
	}

	public void setFactoryPassword(String factoryPassword) {
		this.factoryPassword = factoryPassword;
	}

	public String getFactoryUserName() {
		return factoryUserName;
	}

	public void setFactoryUserName(String factoryUserName) {
		this.factoryUserName = factoryUserName;
	}
}
