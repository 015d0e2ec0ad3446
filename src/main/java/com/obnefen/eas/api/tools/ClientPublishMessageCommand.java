package com.obnefen.eas.api.tools;

/** <pre>
 * State: MessageCommand
 *
 *   subject
 *   body
 *   receivers
 *
 *   create
 *
 *   !Over ride(s)
 *
 *   <init> implicit ctor
 *   </init>
 *
 *   bindValues
 *   execute
 *   finally
 *     reset
 */
public interface ClientPublishMessageCommand extends ManagementCommand
{
   // getters and setters
   public void setSubject (java.lang.String str);
   public java.lang.String getSubject ();
   public void setBody (java.lang.String str);
   public java.lang.String getBody ();
   /**
    * Receivers is a single String, so any number of receivers must fit into one value.
    */
   public void setReceivers (java.lang.String str);
   public java.lang.String getReceivers ();
}
