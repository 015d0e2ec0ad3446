package com.obnefen.eas.jms.management;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of the server's JMS resource (j2eeType=JMSResource,name=JMS).
 */
public interface JMSResourceMOMBean extends J2EEManagedObject
{
	/**
	 * type is javax.jms.Queue or javax.jms.Topic; a null jndiName gives jms/<name>. Returns the
	 * object name of the new JMSDestination.
	 */
	public String createDestination(String name, String description, String jndiName, String type)
		throws Exception;

	/**
	 * The same with the retransmission settings of the destination (-1 retransmits without limit).
	 */
	public String createDestination(String name, String description, String jndiName, String type,
			int maxRetransmit, int retransmitDelay, String errorDestination) throws Exception;

	/**
	 * type is javax.jms.QueueConnectionFactory or javax.jms.TopicConnectionFactory.
	 */
	public void createConnectionFactory(String name, String description, String jndiName,
			String type, String userName, String password, String clientID) throws Exception;
}
