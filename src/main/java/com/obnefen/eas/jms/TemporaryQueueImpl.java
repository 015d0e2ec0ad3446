package com.obnefen.eas.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

class
    TemporaryQueueImpl
    extends QueueImpl
    implements TemporaryQueue
    ,TemporaryDestination
{
    private static final long serialVersionUID = 7003L;
    private transient ConnectionImpl connection;

    TemporaryQueueImpl( ConnectionImpl conn )
		throws JMSException
  	{
		super(conn.createUniqueQueueName(),true);
		this.connection = conn;
	}

    TemporaryQueueImpl( String name )throws JMSException
    {
		super( name, true );
    }


    /**
     * A client uses this to delete its temporary queue.
     * @exception  javax.jms.IllegalStateException  if there are still active consumers on this temporary queue.
     * @see javax.jms.Session#createTemporaryQueue
     */
    public void delete() throws javax.jms.IllegalStateException
    {
		if ( hasConsumers() ) {
	    		throw new javax.jms.IllegalStateException( "temporary destination has active consumers" );
		}
	  
		connection = null;
    }
    /**
     * Is this temporary queue valid for a consumer?
     * <p>
     * A temporary queue may only be consumed from the connection that created it.
     *
     * @param conn
     *   The QueueConnection this consumer is about to connect to.
     * @return
     *   true - if the TemporaryQueue is valid in the context of the given QueueConnection.
     *   false - if the TemporaryQueue is NOT valid in the context of the given QueueConnection.
     */    
    public boolean isValidForConsumption( Connection conn )
    {
	if ( connection != null ) {
	    if ( connection == conn ) {
		return true;
	    }
	}
	return false;
    }
    /**
     * A TemporaryQueue is considered valid for Production 
     * iff the given QueueConnection is connected.
     * 
     * @param conn
     *   The QueueConnection this producer is about to connect to.
     * @return
     *   true - if the given QueueConnection is connected.
     *   false - otherwise.
     */    
    public boolean isValidForProduction( Connection conn )
    {
	if ( conn != null ) {
	    if ( ((ConnectionImpl) conn) .isConnected() ) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Whether a consumer of the creating connection still takes messages from this temporary queue.
     */
    boolean hasConsumers()
    {
	return connection != null && connection.hasConsumers(this);
    }
}
