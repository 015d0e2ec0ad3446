/*
 * Stands in for a queue connection factory bound under resource_name, resolving it through JNDI on
 * first use and caching it. Every connection is created through the container's
 * ComponentQueueConnectionFactory, always passing the stored TransactionManager, with the stored
 * credentials supplied when containerAuth is set. The generic createConnection methods delegate to
 * the queue variants.
 */
package com.obnefen.eas.api.container.impl;

import com.obnefen.eas.api.container.ComponentQueueConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

/**
 * Delegating connection factory proxy implemented specifically
 * for the container runtime.
 *
 */
public class QueueConnectionFactoryBinding implements QueueConnectionFactory {
    String resource_name;
    String resource_user;
    String resource_pass;
    TransactionManager resource_manager;
    boolean containerAuth;
    /**
     * Cached lookup result; it stays null after a failed lookup, so the next call retries.
     */
    ComponentQueueConnectionFactory factory;

    public QueueConnectionFactoryBinding(String name, TransactionManager manager, String user, String pass, boolean containerAuth) {
        resource_name = name;
        resource_user = user;
        resource_pass = pass;
        resource_manager = manager;
        this.containerAuth = containerAuth;
    }

    public QueueConnection createQueueConnection()
            throws JMSException {
        QueueConnection result = null;
        // Lookup the resource
        if (containerAuth)
            result = getFactory().createQueueConnection(resource_user, resource_pass, resource_manager);
        else
            result = getFactory().createQueueConnection(resource_manager);
        return result;
    }

    public QueueConnection createQueueConnection(String user, String pass)
            throws JMSException {
        // Explicit credentials are used unless containerAuth is set and user is null, in which
        // case the stored pair is substituted.
        QueueConnection result = null;
        // Lookup the resource
        if (containerAuth && user == null)
            result = getFactory().createQueueConnection(resource_user, resource_pass, resource_manager);
        else
            result = getFactory().createQueueConnection(user, pass, resource_manager);
        return result;
    }


    private ComponentQueueConnectionFactory getFactory() throws JMSException {
        if (factory != null)
            return factory;
        try {
            InitialContext ctx = new InitialContext();
            QueueConnectionFactory connectionFactory = (QueueConnectionFactory) ctx.lookup(resource_name);
            // The bound object must be a ComponentQueueConnectionFactory; otherwise this cast
            // throws a ClassCastException, which is not converted to JMSException.
            factory = (ComponentQueueConnectionFactory) connectionFactory;
            return factory;

        } catch (NamingException ex) {
            // Naming errors surface as JMSException with the NamingException as the linked
            // exception.
            JMSException j = new JMSException("cannot lookup " + resource_name);
            j.setLinkedException(ex);
            throw j;
        }
    }


    public Connection createConnection() throws JMSException {
        return createQueueConnection();
    }

    public Connection createConnection(String user, String pass) throws JMSException {
        return createQueueConnection(user, pass);
    }
}
