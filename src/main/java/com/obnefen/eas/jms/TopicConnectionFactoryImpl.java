package com.obnefen.eas.jms;

import com.obnefen.eas.api.container.ComponentTopicConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Referenceable;
import javax.transaction.TransactionManager;

public class
TopicConnectionFactoryImpl
	extends ConnectionFactoryImpl
	implements TopicConnectionFactory
	, ComponentTopicConnectionFactory
	, Referenceable
{
	static Class factoryClass;
	public
	TopicConnectionFactoryImpl( String provider, String user, String password )
	{
		super(provider,user,password);
	}

	/**
	 * Creates a TopicConnection with the default user identity.
	 *
	 * @return  a newly created topic connection
	 * @exception JMSException - if JMS implementation for Java fails to create a connection due to some internal error;
	 */
	public
	TopicConnection createTopicConnection()
		throws JMSException
	{
		return createTopicConnection( defaultUser, defaultPassword, null );
	}

	/**
	 * Creates a TopicConnection with the specified user identity.
	 * @param userName The caller's user name
	 * @param password The caller's password
	 * @return a newly created topic connection
	 * @exception JMSException - if JMS implementation for Java fails to create a connection due to some internal error;
	 */
	public
	TopicConnection createTopicConnection( String userName, String password )
		throws JMSException
	{
		return createTopicConnection( userName, password, null );
	}

	public
	TopicConnection createTopicConnection( TransactionManager manager )
		throws JMSException
	{
		return createTopicConnection( defaultUser, defaultPassword, manager );
	}

	public TopicConnection
	createTopicConnection( String userName, String password, TransactionManager manager )
		throws JMSException
	{
		try {
			TopicConnectionImpl result = new TopicConnectionImpl();
			if ( userName == null )
				initConnection( result, defaultUser, defaultPassword, manager );
			else
				initConnection( result, userName, password, manager );
			return result;
		} catch ( RuntimeException ex ) {
			log.error( "exception creating connection", ex );
			throw ex;
		} catch ( JMSException ex ) {
			log.error( "exception creating connection", ex );
			throw ex;
		} catch ( Error ex ) {
			log.error( "exception creating connection", ex );
			throw ex;
		} finally {
			if ( log.isDebugEnabled() ) log.debug( "end of createTopicConnection" );
		}
	}

	Class getFactoryClass()
	{
		Class c = factoryClass;
		if ( c != null ) return c;
		try {
			c = Class.forName( "com.obnefen.eas.jms.TopicConnectionFactoryImplFactoryHelper" );
		} catch ( ClassNotFoundException ex ) {
			throw new NoClassDefFoundError( ex.getMessage() );
		}
		return factoryClass = c;
	}

	public Connection createConnection()
		throws JMSException
	{
		return createTopicConnection();
	}

	public Connection createConnection( String userName, String password )
		throws JMSException
	{
		return createTopicConnection( userName, password );
	}
}
