/*
 * Removes the current server's login from the .triforklogin file in the user's home directory.
 * execute loads the file and copies every entry whose key does not start with the host prefix into
 * a new set. It then rewrites the file with the remaining entries, or deletes the file when none
 * remain. It works only on the local file, so it declares no need for a management EJB.
 */
package com.obnefen.eas.toolcommands.auth;

import com.obnefen.eas.api.tools.AuthLogoutCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;
import com.obnefen.eas.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class AuthLogoutCommandImpl extends AbstractManagementCommand implements AuthLogoutCommand
{
   public void execute() throws Exception
   {
      File passwordFile = new File(System.getProperty("user.home"), ".triforklogin");

      if (passwordFile.exists())
      {
         Properties props = new Properties();
         Properties newProps = new Properties();
         FileInputStream fis = null;
         try
         {
            fis = new FileInputStream(passwordFile);
            // If loading fails, the set stays empty, so the code below finds no other entries and
            // deletes the file.
            props.load(fis);
         }
         catch (IOException e)
         {
            commandLog
                  .error("Error while reading the eas login file. Please do an 'eas logout' followed by an 'eas login' to try to correct this.");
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

         String host = Util.getServerHost();
         // The prefix must be built exactly as in the login command, with colons to underscores
         // and commas to dots, or no keys will match and nothing is removed.
         String hostAndPortProp = host.replace(':', '_').replace(',', '.');

         // Copy all values from props to newProps, except for prop values of host
         // and port pair (key prefix: hostAndPortProp)
         for (Enumeration en = props.propertyNames(); en.hasMoreElements();)
         {
            String key = (String) en.nextElement();
            // Matching on the prefix drops both the obnefen.login and the obnefen.password entry
            // of this server.
            if (!key.startsWith(hostAndPortProp))
               newProps.setProperty(key, props.getProperty(key));
         }

         Enumeration newEnum = newProps.propertyNames();
         // At least one entry for another server is left, so the file is rewritten rather than
         // deleted.
         if (newEnum.hasMoreElements())
         {
            // there are still other host and port pairs logged in
            // store file with changes
            FileOutputStream fos = null;
            try
            {
               // Opening the stream truncates the file, so the kept entries replace its whole
               // content.
               fos = new FileOutputStream(passwordFile);
               newProps.store(fos,"");
            }
            catch (IOException e)
            {
               commandLog.error("Error while writing the new login file");
               // A failed write returns before the success message is logged; the finally block
               // still closes the stream.
               return;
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
                  commandLog.error("Error while closing the new login file");
               }
            }

            // done
            commandLog.info("Logged out successfully");
         }
         else
         {
            // No others pairs exists, in other words it is safe to delete the login file.
            if (passwordFile.delete())
            {
               commandLog.info("Logged out successfully");
            }
            else
            {
               commandLog.error("Could not delete login file");
            }
         }
      }
      else
      {
         commandLog.info("You were not logged in");
      }
   }

   public boolean validate()
   {
      return true;
   }

   /**
    * Reports false, so this command declares it needs no management EJB.
    */
   public boolean requiresManagementEJB()
   {
      return false;
   }
}
