/*
 * Sends a message with subject, body and receivers to the server's AppClientAdmin management bean
 * through its publishMessage operation. The three fields are filled through setters, and validate
 * requires a non-empty subject. execute wraps the fields in a Message and invokes the bean with
 * the Message class name as the single parameter type.
 */
package com.obnefen.eas.toolcommands.client;

import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.tools.ClientPublishMessageCommand;
import com.obnefen.eas.toolcommands.AbstractManagementCommand;

import javax.management.ObjectName;
import javax.management.j2ee.Management;

public class ClientPublishMessageCommandImpl extends AbstractManagementCommand
      implements ClientPublishMessageCommand
{
   protected String subject;
   protected String body;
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

      // The first constructor argument is false here, while the stop command passes true with a
      // fixed subject.
      Message msg = new Message(false, getSubject(), getBody(), getReceivers());

      Management managementEJB = getManagementEJB();
      Object[] params = new Object[1];
      params[0] = msg;
      String[] paramTypes = new String[1];
      // The class is looked up once and cached. Its name is the type signature the management
      // invoke uses to identify the publishMessage operation.
      Class msgClass = messageClass;
      if (msgClass == null)
      {
         msgClass = (messageClass = (loadClass("com.obnefen.eas.api.clientcontainer.Message")));
      }
      paramTypes[0] = msgClass.getName();
      managementEJB.invoke(appClientAdminKernlet, "publishMessage", params, paramTypes);
   }

   public boolean validate()
   {
      // Body and receivers may be null or empty; only the subject is checked.
      if (getSubject() == null || getSubject().length() == 0)
      {
         commandLog.error("Subject not specified");
         return false;
      }
      return true;
   }

   public void setSubject(String subject)
   {
      this.subject = subject;
   }

   public String getSubject()
   {
      return subject;
   }

   public void setBody(String body)
   {
      this.body = body;
   }

   public String getBody()
   {
      return body;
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
