package com.obnefen.eas.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class
TemporaryTopicImpl
	extends TopicImpl
	implements TemporaryTopic
	, TemporaryDestination
{
	private static final long serialVersionUID = 7005L;
	private transient ConnectionImpl connection;

	 public TemporaryTopicImpl(ConnectionImpl conn) throws JMSException {
		super(conn.createUniqueTopicName(),true);
		this.connection = conn;
	 }

	TemporaryTopicImpl( String name )
	{
		super( name, true );
		connection = null;
	}

	/**
	 * A client uses this to delete its temporary topic.
	 * @exception  javax.jms.IllegalStateException  if there are still active consumers on this temporary topic.
	 * @see javax.jms.Session#createTemporaryTopic
	 */
	public void delete() throws javax.jms.IllegalStateException
    {
		if ( hasConsumers() ) {
	    		throw new javax.jms.IllegalStateException( "temporary destination has active consumers" );
		}
	  
		connection = null;
    }
    /**
     * Is this temporary topic valid for a consumer?
     * <p>
     * A temporary topic may only be consumed from the connection that created it.
     *
     * @param conn
     *   The TopicConnection this consumer is about to connect to.
     * @return
     *   true - if the TemporaryTopic is valid in the context of the given TopicConnection.
     *   false - if the TemporaryTopic is NOT valid in the context of the given TopicConnection.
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
     * A TemporaryTopic is considered valid for Production 
     * iff its originating TopicConnection is connected.
     * 
     * @param conn
     *   The TopicConnection this producer is about to connect to.
     * @return
     *   true - if the originating TopicConnection is connected.
     *   false - otherwise.
     */    
    public boolean isValidForProduction( Connection conn )
    {
	if ( connection != null ) {
	    if ( connection.isConnected() ) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Whether a consumer of the creating connection still takes messages from this temporary topic.
     */
    boolean hasConsumers()
    {
	return connection != null && connection.hasConsumers(this);
    }
}
