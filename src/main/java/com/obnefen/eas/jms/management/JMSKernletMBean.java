package com.obnefen.eas.jms.management;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Management operations of the JMS kernlet: destinations and connection factories bound in the
 * naming service, and the provider's tables. Options are "key=value" pairs separated by ';'.
 */
public interface JMSKernletMBean
{
	public void createTopic(String jndiName, String options) throws Exception;

	public void createQueue(String jndiName, String options) throws Exception;

	public void removeDestination(String jndiName) throws NamingException, JMSException;

	public void createTopicConnectionFactory(String jndiName, String options) throws Exception;

	public void createQueueConnectionFactory(String jndiName, String options) throws Exception;

	public void removeConnectionFactory(String jndiName) throws Exception;

	public void initializeDatabase() throws Exception;
}
