/*
 * Asks clients to stop by publishing a message through the publishMessage operation of the
 * server's AppClientAdmin management bean. It builds the same bean name and parameter signature as
 * the publish command. The Message it sends has true as its first argument, the subject
 * STOP_CLIENT, an empty body and the configured receivers.
 */
package com.obnefen.eas.toolcommands.client;

import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.tools.ClientStopClientsCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;
import javax.management.j2ee.Management;

public class ClientStopClientsCommandImpl extends AbstractManagementCommand 
      implements ClientStopClientsCommand
{
   protected String receivers;

   static Class messageClass;
   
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
      ObjectName appClientAdminKernlet = new ObjectName(getDomainName()
            + ":j2eeType=AppClientAdmin,"
            + "name=obnefenAppClientAdmin,"
            + "J2EEServer=" + getServerName());

      // The receivers value is passed as given, including null when setReceivers was never called.
      Message msg = new Message(true, "STOP_CLIENT", "", getReceivers());

      Management managementEJB = getManagementEJB();
      Object[] params = new Object[1];
      params[0] = msg;
      String[] paramTypes = new String[1];
      Class msgClass = messageClass;
      if (msgClass == null)
      {
         // Cached in a static field so the class is looked up only once; its name forms the invoke
         // signature.
         msgClass = messageClass = (loadClass("com.obnefen.eas.api.clientcontainer.Message"));
      }
      paramTypes[0] = msgClass.getName();
      managementEJB.invoke(appClientAdminKernlet, "publishMessage", params,
                  paramTypes);
   }

   public boolean validate()
   {
      // Accepts every input, since each value sent is either fixed or the optional receivers.
      return true;
   }

   public void setReceivers(String receivers)
   {
      this.receivers = receivers;
   }

   public String getReceivers()
   {
      return receivers;
   }
}
