package com.obnefen.eas.api.container;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.transaction.TransactionManager;

/**
 * A queue connection factory whose connections take part in the transactions of the given
 * transaction manager, for the components of the server.
 */
public interface ComponentQueueConnectionFactory {

    public QueueConnection createQueueConnection(TransactionManager txmanager) throws JMSException;

    public QueueConnection createQueueConnection(String username, String password, TransactionManager txmanager)
        throws JMSException;
}
