package com.obnefen.eas.api.container;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.transaction.TransactionManager;

/**
 * A topic connection factory whose connections take part in the transactions of the given
 * transaction manager, for the components of the server.
 */
public interface ComponentTopicConnectionFactory {

    public TopicConnection createTopicConnection(TransactionManager txmanager) throws JMSException;

    public TopicConnection createTopicConnection(String username, String password, TransactionManager txmanager)
        throws JMSException;
}
