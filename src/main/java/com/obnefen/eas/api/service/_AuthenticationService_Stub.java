/*
 * RMI-IIOP client stub that forwards authenticate calls to an AuthenticationService object. When
 * Util.isLocal reports the target as not local, the three strings are marshalled as values into a
 * request and the boolean result is read from the reply. Otherwise the co-located servant is
 * fetched through _servant_preinvoke and called directly. Both paths rethrow LoginException when
 * the failure is one and wrap or map every other failure. Class objects needed for marshalling are
 * resolved lazily into static fields shared by all stub instances.
 */
package com.obnefen.eas.api.service;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.security.auth.login.LoginException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _AuthenticationService_Stub
   extends Stub
   implements AuthenticationService
{
   /**
    * Repository id list that _ids hands out, used by the ORB to match this stub's type.
    */
   private static final String[] _type_ids = {
      "RMI:com.obnefen.eas.api.service.AuthenticationService:0000000000000000"
   };

   public String[] _ids ()
   {
      return _type_ids;
   }



   public boolean authenticate (java.lang.String a1, java.lang.String a2, java.lang.String a3) throws RemoteException, LoginException
   {
      if (!Util.isLocal(this))
      {
         try
         {
            InputStream in = null;
            try
            {
               OutputStream out = (OutputStream)this._request("authenticate", true);

               // Each Class lookup runs once; later calls reuse the cached static field.
               out.write_value(a1,
                               stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
               out.write_value(a2,
                               stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
               out.write_value(a3,
                               stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));

               in = (InputStream)this._invoke(out);
               boolean _result;

               _result = in.read_boolean();

               return _result;
            }
            catch (ApplicationException _e)
            {
               in = (InputStream)_e.getInputStream();
               String _id = in.read_string();
               // Only this one exception id is read back as a LoginException; any other id
               // surfaces as UnexpectedException carrying that id.
               if (_id.equals("IDL:javax/security/auth/login/LoginEx:1.0"))
               {
                  throw (LoginException)
                     in.read_value(loginExceptionClass != null ? loginExceptionClass : (loginExceptionClass = classForName("javax.security.auth.login.LoginException")));
               }
               else
                  throw new UnexpectedException(_id);
            }
            catch (RemarshalException _rx)
            {
               // A remarshal restarts the whole call, re-checking locality and writing all three
               // arguments again.
               return authenticate(a1, a2, a3);
            }
            finally
            {
               // Runs on success and on every exception path, so the reply stream is always handed
               // back to the ORB.
               this._releaseReply(in);
            }
         }
         catch (SystemException _sysEx)
         {
            throw Util.mapSystemException(_sysEx);
         }
      }
      else
      {
         ServantObject _so =
            _servant_preinvoke("authenticate",
                               authenticationServiceClass != null ? authenticationServiceClass : (authenticationServiceClass = classForName("com.obnefen.eas.api.service.AuthenticationService")));
         // A null servant means the direct call cannot go ahead, so the call starts over from the
         // locality check.
         if (_so == null)
         {
            return authenticate(a1, a2, a3);
         }
         try
         {
            AuthenticationService _self =
               (AuthenticationService)_so.servant;

            return _self.authenticate
            (
               a1,  a2,  a3);
         }
         catch (Throwable _ex)
         {
            // The exception is copied through the ORB, as a remote call would deliver it, before
            // being rethrown or wrapped.
            Throwable copy =
               (Throwable)Util.copyObject(_ex, _orb());



            if (copy instanceof LoginException)
               throw (LoginException)copy;
            else
               throw Util.wrapException(copy);
         }
         finally
         {
            _servant_postinvoke(_so);
         }
      }
   }

   static Class stringClass;
   static Class loginExceptionClass;
   static Class authenticationServiceClass;

   /**
    * Turns a missing class into an unchecked NoClassDefFoundError, so the lazy lookups need no
    * checked handling.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
