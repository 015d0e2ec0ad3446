/*
 * Rebuilds a TopicConnectionFactoryImpl from a JNDI Reference;
 * TopicConnectionFactoryImpl.getFactoryClass loads this class by name. getObjectInstance hands off
 * to getObjectInstance0, which reads the reference's provider, user, password, publicName and
 * clientID addresses and passes their string contents to a new factory.
 */
package com.obnefen.eas.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class
TopicConnectionFactoryImplFactoryHelper
	implements ObjectFactory
{
	public TopicConnectionFactoryImplFactoryHelper()
	{
	}

	public Object getObjectInstance( Object refObject, Name name, Context nameCtx, Hashtable env )
		throws Exception
	{
		try {
			return getObjectInstance0( refObject, name, nameCtx, env );
		} catch ( Exception ex ) {
			throw ex;
		}
	}

	public Object getObjectInstance0( Object refObject, Name name, Context nameCtx, Hashtable env )
		throws Exception
	{
		// refObject must be a Reference, or the cast throws ClassCastException; missing addresses
		// come back null from get.
		Reference ref = (Reference) refObject;
		StringRefAddr provider = (StringRefAddr) ref.get( "provider" );
		StringRefAddr user = (StringRefAddr) ref.get( "user" );
		StringRefAddr pass = (StringRefAddr) ref.get( "password" );
		StringRefAddr publicName = (StringRefAddr) ref.get( "publicName" );
		StringRefAddr clientIDref = (StringRefAddr) ref.get( "clientID" );
		String defaultUser = (user==null ? null : (String) user.getContent());
		String defaultPassword = (pass==null ? null : (String) pass.getContent());
		String pname = (publicName == null ? null : (String) publicName.getContent());
		String clientID = (clientIDref == null ? null : (String) clientIDref.getContent());

		// Only provider is required: without it, provider.getContent() throws
		// NullPointerException, while the other four addresses may be absent and become null.
		TopicConnectionFactoryImpl result = new TopicConnectionFactoryImpl( (String) provider.getContent(), defaultUser, defaultPassword );
		result.setPublicName( pname );
		result.setClientID( clientID );
		return result;
	}
}
