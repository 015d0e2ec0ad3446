/*
 * Records a server login in a properties file named .triforklogin in the user's home directory.
 * execute takes the login and password from the obnefen.login and obnefen.password system
 * properties. When either is missing, it makes one management call to the server and reads the
 * properties again. Unless the password already carries the hash prefix, it loads any existing
 * file, adds or replaces the two entries keyed by the current server host, and writes the file
 * back with owner-only permissions. getCanonicalAuthHost maps a host name that resolves to this
 * machine to its loopback host name.
 */
package com.obnefen.eas.toolcommands.auth;

import com.obnefen.eas.api.tools.AuthLoginCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.EASLoginUtil;
import com.obnefen.eas.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.management.ObjectName;

public class AuthLoginCommandImpl extends AbstractManagementCommand implements AuthLoginCommand
{
   /**
    * Login taken from the obnefen.login system property in execute and stored unhashed in the
    * file.
    */
   protected String validatedUsername;

   /**
    * Password taken from the obnefen.password system property; only its hash is written to the
    * file.
    */
   protected String validatedPassword;

   public void execute() throws Exception
   {
      // try to log in

      validatedUsername = System.getProperty("obnefen.login");
      validatedPassword = System.getProperty("obnefen.password");

      // The system properties are read first. The server is called only when the login or password is not set,
      // because that call fills in obnefen.login and obnefen.password as a side effect.
      if (validatedUsername == null || validatedPassword == null) // empty properties -> run login method under the J2EE context to populate the system properties
      {
         // invoke will populate my obnefen.login and obnefen.password properties
         getManagementEJB().invoke(
               new ObjectName(getDomainName() + ":j2eeType=J2EEServer,name=" + getServerName()),
               "getSystemContainers", new Object[0], new String[0]);

         // fetch the populated properties after the invocation
         validatedUsername = System.getProperty("obnefen.login");
         validatedPassword = System.getProperty("obnefen.password");
      }

      // A password that already starts with this prefix is taken as a stored hash, so nothing is
      // written and the user is told they are logged in.
      if (!validatedPassword.startsWith("<MD5 hash>"))
      {
         commandLog
               .info("NOTE: Executing the 'obnefen auth login' command will result in a file named '.triforklogin' "
                     + "beeing created in your home directory. This file contains an encrypted version of the specified login "
                     + "and password. Please keep this file private since, if distributed, it can be used as a management "
                     + "key to you server.");

         Properties props = new Properties();
         File passwordFile = new File(System.getProperty("user.home"), ".triforklogin");
         // Existing entries are loaded first so that logins kept for other servers survive the
         // rewrite. A read error is only logged, and the file is then written with whatever was
         // loaded.
         if (passwordFile.exists())
         {
            FileInputStream fis = null;
            try
            {
               fis = new FileInputStream(passwordFile);
               props.load(fis);
            }
            catch (IOException e)
            {
               commandLog
                     .error("Error while reading the eas login file. Please do an 'obnefen auth logout' followed by an 'obnefen auth login' to try to correct this.");
            }
            finally
            {
               try
               {
                  if (fis != null)
                     fis.close();
               }
               catch (IOException e)
               {
                  commandLog.error("Error while closing the original login file");
               }
            }
         }

         // now add or update the login of this application
         String host = Util.getServerHost();
         // Keys are built by prefixing the host, with colons turned into underscores and commas
         // into dots. For example, a host value of myhost:8080 gives the keys
         // myhost_8080obnefen.login and myhost_8080obnefen.password.
         String hostAndPortProp = host.replace(':', '_').replace(',','.');

         // The hash is computed from the fixed name "default", the login and the password; the
         // plain password never reaches the file.
         String hashedPassword = EASLoginUtil.hashPassword("default", validatedUsername, validatedPassword);

         props.setProperty(hostAndPortProp + "obnefen.login", validatedUsername);
         props.setProperty(hostAndPortProp + "obnefen.password", hashedPassword);

         FileOutputStream fos = null;

         try
         {
            // createNewFile makes the file if it is absent, so the permission calls have a file to
            // act on before any content is written. Each pair of calls first removes read or write
            // access for everyone and then grants it back to the owner only.
            passwordFile.createNewFile();
            passwordFile.setReadable(false, false);
            passwordFile.setReadable(true, true);
            passwordFile.setWritable(false, false);
            passwordFile.setWritable(true, true);
            fos = new FileOutputStream(passwordFile);
            props.store(fos,"");
         }
         catch (IOException e)
         {
            commandLog.error("Error while writing the login file");
         }
         finally
         {
            try
            {
               if (fos != null)
                  fos.close();
            }
            catch (IOException e)
            {
               commandLog.error("Error while closing the login file");
            }
         }
      }
      else
      {
         commandLog.info("You are already logged in on this server");
      }
   }

   public boolean validate()
   {
      return true;
   }

   /**
    * Returns the loopback host name when the given host equals the host name of an address of the
    * local machine and a loopback address is among those addresses. Otherwise, or when the local
    * name cannot be resolved, the host is returned unchanged.
    */
   static String getCanonicalAuthHost(String host)
   {
      System.out.println("getCanonicalAuthHost(" + host + ")");
      try
      {
         InetAddress localAddr = InetAddress.getLocalHost();
         InetAddress[] allAddr = InetAddress.getAllByName(localAddr.getHostName());
         InetAddress loopbackAddr = null;
         boolean isLocal = false;
         // Both conditions are checked on every address, so when several loopback addresses exist,
         // the last one seen is used.
         for (int i = 0; i < allAddr.length; i++)
         {
            System.out.println("local address: " + allAddr[i].getHostName());
            if (allAddr[i].isLoopbackAddress())
               loopbackAddr = allAddr[i];
            if (allAddr[i].getHostName().equals(host))
               isLocal = true;
         }
         if (isLocal && loopbackAddr != null)
            return loopbackAddr.getHostName();
      }
      catch (UnknownHostException e)
      {
      }

      return host;
   }

}
