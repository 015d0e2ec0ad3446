/*
 * Fetches the application clients known to the server by invoking listClients on the
 * AppClientAdmin management bean. The returned array is kept for returnAppClientStats. The stat
 * class is loaded once and cached in a static field before the call.
 */
package com.obnefen.eas.toolcommands.client;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.tools.ClientListClientsCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;

public class ClientListClientsCommandImpl extends AbstractManagementCommand implements
      ClientListClientsCommand
{
   protected ApplicationClientStat[] appClientStats;

   /**
    * Shared by all instances and filled on the first execute through loadClass.
    */
   static Class applicationClientStatClass;
   /**
    * Loads a class by name and turns a missing class into NoClassDefFoundError, so callers need
    * not catch a checked exception.
    */
   static Class loadClass(String className)
   {
      Class loadedClass;
      try
      {
         loadedClass = Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
      return loadedClass;
   }

   public void execute() throws Exception
   {
      Class statClass = applicationClientStatClass;
      if (statClass == null)
      {
         statClass = (applicationClientStatClass = (loadClass("com.obnefen.eas.api.clientcontainer.ApplicationClientStat")));
      }
      statClass.getName();
      // The bean name combines the domain, the fixed AppClientAdmin type and name, and the server
      // name.
      ObjectName appClientAdminKernlet = new ObjectName(getDomainName()
            + ":j2eeType=AppClientAdmin,"
            + "name=obnefenAppClientAdmin,"
            + "J2EEServer=" + getServerName());
      appClientStats = (ApplicationClientStat[])getManagementEJB().invoke(
            appClientAdminKernlet, "listClients", new Object[0], new String[0]);
   }

   public boolean validate()
   {
      return true;
   }

   /**
    * Returns null until execute has completed.
    */
   public ApplicationClientStat[] returnAppClientStats()
   {
      return appClientStats;
   }
}
