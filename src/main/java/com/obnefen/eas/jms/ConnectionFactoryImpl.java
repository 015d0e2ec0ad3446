/*
 * Base class for connection factories that keeps a provider name, default credentials, a public
 * name and an optional client ID. initConnection applies these settings to a new ConnectionImpl,
 * together with the credentials and transaction manager passed in, and then either connects it or
 * gives it the client ID. Subclasses supply createConnection and the object factory class, and
 * getReference exports the settings as string addresses so a JNDI lookup can rebuild a factory
 * with the same settings.
 */
package com.obnefen.eas.jms;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public abstract class ConnectionFactoryImpl implements ConnectionFactory,
                                                       Serializable
{
   static Category log = 
       Category.getInstance (ConnectionFactoryImpl.class);

   protected String providerName;
   protected String defaultPassword;
   protected String defaultUser;
   protected String publicName;
   protected String clientID;

   ConnectionFactoryImpl (String provider, String user, String pass)
   {
      setProviderName (provider);
      setDefaultUser (user);
      setDefaultPassword (pass);
   }

   protected void initConnection (ConnectionImpl conn,
                                  String                user,
                                  String                pass,
                                  TransactionManager    transactionManager)
       throws JMSException
   {
      // Only logs a stack trace at debug level when a credential is missing, which shows the
      // caller; the connection is still configured with the null value.
      if ((user == null) || (pass == null)) {
         if (log.isDebugEnabled()) {
            log.debug ("TRACE1", new Exception());
         }
      }

      try {
         // The InitialContext is created only for its constructor, whose NamingException is turned
         // into a JMSException saying the provider cannot be located.
         new InitialContext();
         JMSProvider provider = new JMSProviderProxy (providerName);
         
         conn.setJMSProvider (provider);
         conn.setUser (user);
         conn.setPassword (pass);
         conn.setTransactionManager (transactionManager);
         conn.setFactoryName (publicName);
         // Without a client ID the connection connects here; with one, setClientID is called
         // instead and this method does not call connect.
         if (clientID == null)
            conn.connect ();
         else {
            if (log.isDebugEnabled()) {
               log.debug ("setting clientID="+clientID);
            }
            conn.setClientID (clientID);
         }
         
         if (log.isDebugEnabled()) {
            log.debug ("created "+conn);
         }
         
      } catch (JMSException ex) {
         // Each failure is logged and the same object is rethrown, so callers see the original
         // exception type.
         log.error ("exception creating connection", ex);
         throw ex;
      } catch (NamingException ex) {
         throw Util.translate ("cannot locate provider", ex);
      } catch (RuntimeException ex) {
         log.error ("exception creating connection", ex);
         throw ex;
      } catch (Error ex) {
         log.error ("exception creating connection", ex);
         throw ex;
      }
   }

   public void setClientID (String clientID)
   {
      this.clientID = clientID;
   }

   public void setPublicName (String publicName)
   {
      this.publicName = publicName;
   }

   public void setProviderName (String providerName)
   {
      if (log.isDebugEnabled()) {
         log.debug ("ConnectionImplFactory::setProviderName "+providerName);
      }

      this.providerName = providerName;
   }

   public void setDefaultUser (String user)
   {
      if (log.isDebugEnabled()) {
         log.debug ("ConnectionImplFactory::setDefaultUser "+user);
      }

      this.defaultUser = user;
   }

   public void setDefaultPassword (String password)
   {
      if (log.isDebugEnabled()) {
         // The password itself never reaches the log, only whether it is null.
         log.debug ("ConnectionImplFactory::setDefaultPassword "+(password == null ? "null" : "****"));
      }

      this.defaultPassword = password;
   }

   public String getProviderName ()
   {
      return providerName;
   }

   public String getDefaultUser ()
   {
      return defaultUser;
   }

   public String getDefaultPassword ()
   {
      return defaultPassword;
   }

   /**
    * Names the class JNDI uses to turn the reference back into a factory.
    */
   abstract Class getFactoryClass ();
   
   public Reference getReference ()
       throws NamingException
   {
      // The reference carries the factory's own class name, the object factory class name and no
      // factory location.
      Reference result = new Reference (this.getClass().getName(),
                                        getFactoryClass().getName(),
                                        null);

      // The provider address is always added, even when null; the other settings become addresses
      // only when set.
      result.add (new StringRefAddr ("provider", providerName));
      if (defaultUser != null) 
         result.add (new StringRefAddr ("user", defaultUser));
      if (defaultPassword != null) 
         result.add (new StringRefAddr ("password", defaultPassword));
      if (publicName != null)
         result.add (new StringRefAddr ("publicName", publicName));
      if (clientID != null)
         result.add (new StringRefAddr ("clientID", clientID));

      return result;
   }
   
   public abstract Connection createConnection()
       throws JMSException;

   public abstract Connection createConnection (String user, String password)
       throws JMSException;

}
