/*
 * Stands in for a topic connection factory bound under resource_name and looked up through JNDI.
 * If the bound object is the container's ComponentTopicConnectionFactory, connections are made
 * through it with the stored TransactionManager. Otherwise an XA factory yields XA topic
 * connections and any other factory is used directly, each with the stored credentials when
 * containerAuth applies. The generic createConnection methods delegate to the topic variants.
 */
package com.obnefen.eas.api.container.impl;

import com.obnefen.eas.api.container.ComponentTopicConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

/**
 * Delegating connection factory proxy implemented specifically
 * for the container runtime.
 *
 */
public class TopicConnectionFactoryBinding implements TopicConnectionFactory {
    String resource_name;
    String resource_user;
    String resource_pass;
    TransactionManager resource_manager;
    boolean containerAuth;

    ComponentTopicConnectionFactory component_factory;
    /**
     * The plain looked-up factory, used by the non-component branches and set by
     * getComponentFactory.
     */
    TopicConnectionFactory factory;

    public TopicConnectionFactoryBinding(String name, TransactionManager manager, String user, String pass, boolean containerAuth) {
        resource_name = name;
        resource_user = user;
        resource_pass = pass;
        resource_manager = manager;
        this.containerAuth = containerAuth;
    }

    public TopicConnection createTopicConnection()
            throws JMSException {
        TopicConnection result = null;
        // Must run first, because it also sets factory, which the later branches read.
        component_factory = getComponentFactory();
        if (component_factory != null) {
            if (containerAuth)
                result = component_factory.createTopicConnection(resource_user, resource_pass, resource_manager);
            else
                result = component_factory.createTopicConnection(resource_manager);
        } else if (factory instanceof XATopicConnectionFactory) {
            XATopicConnectionFactory xaf = (XATopicConnectionFactory) factory;
            if (containerAuth)
                result = xaf.createXATopicConnection(resource_user, resource_pass);
            else
                result = xaf.createXATopicConnection();
        } else {
            if (containerAuth)
                result = factory.createTopicConnection(resource_user, resource_pass);
            else
                result = factory.createTopicConnection();
        }

        return result;
    }

    public TopicConnection createTopicConnection(String user, String pass)
            throws JMSException {
        TopicConnection result = null;
        component_factory = getComponentFactory();
        if (component_factory != null) {
            // For example, containerAuth with a null user uses the stored pair, while any non-null
            // user is forwarded together with the stored TransactionManager.
            if (containerAuth && user == null)
                result = component_factory.createTopicConnection(resource_user, resource_pass, resource_manager);
            else
                result = component_factory.createTopicConnection(user, pass, resource_manager);
        } else if (factory instanceof XATopicConnectionFactory) {
            // Outside the component branch, the caller's user and pass are passed as given, with
            // no containerAuth substitution.
            XATopicConnectionFactory xaf = (XATopicConnectionFactory) factory;
            result = xaf.createXATopicConnection(user, pass);
        } else
            result = factory.createTopicConnection(user, pass);

        return result;
    }


    private ComponentTopicConnectionFactory getComponentFactory() throws JMSException {
        if (component_factory != null)
            return component_factory;
        // Only a component factory is cached for the early return; for any other factory type
        // component_factory stays null, so each connection request repeats the JNDI lookup.
        try {
            InitialContext ctx = new InitialContext();
            Object plainFactory = ctx.lookup(resource_name);

            TopicConnectionFactory f = null;
            try {
                f = (TopicConnectionFactory) plainFactory;
            } catch (ClassCastException nn) {
                // report the bound object and its name
                String errorMessage = "was: " + plainFactory.getClass().getName() + " expected: " + TopicConnectionFactory.class.getName() + " OBJECT: " + plainFactory + " NAME: " + resource_name;
                // The replacement exception names the bound class, the expected interface, the
                // object and the JNDI name, to help diagnose the binding.
                throw new ClassCastException(errorMessage);
            }
            // the following criterium will determine if the plainFactory
            // is derived from the component-specific factory
            factory = f;
            if (factory instanceof ComponentTopicConnectionFactory) {
                component_factory = (ComponentTopicConnectionFactory) factory;
            }

            // Null here tells the caller to use factory instead.
            return component_factory;
        } catch (NamingException ex) {
            // Naming errors surface as JMSException linking the original NamingException.
            JMSException j = new JMSException("cannot lookup " + resource_name);
            j.setLinkedException(ex);
            throw j;
        }
    }


    public Connection createConnection() throws JMSException {
        return createTopicConnection();
    }

    public Connection createConnection(String user, String pass) throws JMSException {
        return createTopicConnection(user, pass);
    }
}
