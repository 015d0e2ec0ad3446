package com.obnefen.eas.api.tools;

/** <pre>
 * State: MessageCommand extend ClientPublishMessageCommand
 *
 *   receivers
 *   !subject
 *   !body
 *
 *   create
 * 
 *     <init>
 *        implicit (auto) ctor 
 *     </init>
 * 
 *     execute
 *     finally reset
 */
public interface ClientStopClientsCommand extends ManagementCommand
{
   /* inherited from MessageCommand; typically 
    * subject and body are not specified
    */
   public void setReceivers (java.lang.String str);
   /**
    * Only receivers is declared; subject and body are not part of this type.
    */
   public java.lang.String getReceivers ();
}
