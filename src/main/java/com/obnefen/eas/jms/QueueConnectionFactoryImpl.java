package com.obnefen.eas.jms;

import com.obnefen.eas.api.container.ComponentQueueConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Referenceable;
import javax.transaction.TransactionManager;

public class QueueConnectionFactoryImpl
extends ConnectionFactoryImpl implements QueueConnectionFactory, ComponentQueueConnectionFactory, Referenceable {
    /**
     * Construct a QueueConnectionFactoryImpl that will talk to
     * a provider available through the <code>providerURL</code>.
     */
    public QueueConnectionFactoryImpl(String providerURL,
                                      String username,
                                      String password) {
        super(providerURL, username, password);
    }
    
    
    /**
     * Create a connection using the user identity that was provided
     * when this QueueConnectionFactoryImpl was constructed.
     *
     * @return a connection to a remote QueueSession
     */
    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(defaultUser, defaultPassword, null);
    }
    
    /**
     * Create a connection using a user identity passed in as an argument.
     *
     * @param username the user identity to be used in client authentication
     * @param password the authentication information
     * @return a connection to a remote QueueSession
     */
    public QueueConnection createQueueConnection(String username,
                                                 String password) throws JMSException {
        return createQueueConnection(username, password, null);
    }
    
    public QueueConnection createQueueConnection(TransactionManager txmanager)
    throws JMSException {
        return createQueueConnection(defaultUser, defaultPassword, txmanager);
    }
    
    /**
     * Create a connection using a user identity passed in as
     * an argument and a separate TransactionManager that the created
     * connection will use.
     *
     * @param username the user identity to be used in client authentication
     * @param password the authentication information
     * @param txmanager the TransactionManager used when controlling 
     *         transactions
     * @return a connection to a remote QueueSession
     */
    public QueueConnection createQueueConnection(String username,
                                                 String password, TransactionManager txmanager)
    throws JMSException {
        try {
            QueueConnectionImpl connection = new QueueConnectionImpl();
            if (username == null) {
                // use default settings
                initConnection(connection, defaultUser,
                        defaultPassword,txmanager);
            } else {
                // use settings provided as arguments for this particular
                // connection 
                initConnection(connection, username,
                        password, txmanager);
            }
            return connection;
        }
        catch (RuntimeException ex) {
            log.error("exception creating connection", ex);
            throw ex;
        }
        catch (JMSException ex) {
            // just to have a trace
            log.error("exception creating connection", ex);
            throw ex;
        }
        catch (Error ex) {
            log.error("exception creating connection", ex);
            throw ex;
        }
        finally {
            if (log.isDebugEnabled()) log.debug("end of createQueueConnection");
        }
    }
    
    
    // infrastructure methods
    /*package*/ Class getFactoryClass() {
        if (cachedClass == null) {
            try {
                cachedClass = Class.forName("com.obnefen.eas.jms.QueueConnectionFactoryImplFactoryHelper");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        return cachedClass;
    }
    /*package*/ static Class cachedClass;
    
    
    
    // overriding methods from ConnectionFactoryImpl
    // implementing ConnectionFactory
    public Connection createConnection() throws JMSException {
        return createQueueConnection();
    }
    
    public Connection createConnection(String username, String password)
    throws JMSException {
        return createQueueConnection(username, password);
    }
    
    
    
}
