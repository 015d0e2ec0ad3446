package com.obnefen.eas.api.service;

import com.obnefen.eas.api.comm.InvocationBlockFactory;
import com.obnefen.eas.api.comm.ObjectID;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Service API for backing message driven beans with JMS listeners.
 */

public interface JMSSwitchService {
	
	/**
	 * Registers a new message-driven bean backed by a JMS listener. 
	 */
	void register(
		ObjectID oid,
		InvocationBlockFactory factory,
		Class messageIntf,
		String destinationType,
		String destinationName,
		String messageSelector,
		boolean isTransacted,
		int acknowledgeMode,
		boolean durable,
		String subscriptionId,
		String clientId,
		String connectionFactoryJNDIName
	) throws NamingException, JMSException;
}
