/*
 * JNDI object factory that rebuilds a queue connection factory from a Reference of string
 * addresses. "provider" gives the provider URL, and "user" and "password" give the default
 * identity. "publicName" and "clientID" are applied through setters after construction.
 */
package com.obnefen.eas.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class QueueConnectionFactoryImplFactoryHelper implements ObjectFactory {

    /**
     * creates an QueueConnectionFactoryImpl from an Objectfactory Reference
     *
     * @param refObject the reference
     * @param name the name of the service
     * @param nameCtx the JNDI nameservice
     * @param env the environment for the service
     * @return a QueueConnectionFactoryImpl
     */
    public Object getObjectInstance(final Object refObject,
                                    final Name name,
                                    final Context nameCtx,
                                    final Hashtable env)
                                    throws Exception
    {
        
        try {
	    
            return getObjectInstance0(refObject, name, nameCtx, env);
	}
        catch (Exception ex) {
            throw ex;
        }
    }

    public Object getObjectInstance0(final Object refObject,
                                     final Name name,
                                     final Context nameCtx,
                                     final Hashtable env)
                                     throws Exception
    {
        Reference ref = (Reference)refObject;
        // Precondition: the reference must carry a provider address, because its content is read
        // below without a null check.
        StringRefAddr provider = (StringRefAddr)ref.get("provider");
        StringRefAddr user = (StringRefAddr)ref.get("user");
        StringRefAddr pass = (StringRefAddr)ref.get("password");
            
            StringRefAddr publicName = (StringRefAddr)ref.get("publicName");
            
            // client ID is set on the connection factory after construction
            StringRefAddr clientIDref = (StringRefAddr)ref.get("clientID");
            
            
            
            // Each optional address maps to null when absent; a reference holding only "provider"
            // yields a factory with null user, password, public name and client ID.
            String defaultUser = user == null ? null : (String)user.getContent();
            String defaultPassword = pass == null ? null : (String)pass.getContent();
            String pname = publicName == null ? null : (String)publicName.getContent();
            String clientID = clientIDref == null ? null : (String)clientIDref.getContent();
            QueueConnectionFactoryImpl result = new QueueConnectionFactoryImpl(
                (String)provider.getContent(),
                defaultUser,
                defaultPassword);
            
            result.setPublicName (pname);
            // The client ID goes in by setter because the constructor takes only the URL and
            // credentials.
            result.setClientID (clientID);
            return result;
    }
}
