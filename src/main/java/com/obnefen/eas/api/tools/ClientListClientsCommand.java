package com.obnefen.eas.api.tools;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;

/** <pre>
 * State: AppClientCommand
 *
 *   appClient
 *
 *   create
 *
 *     execute
 */
public interface ClientListClientsCommand extends ManagementCommand
{
   /**
    * One stat entry per application client, read once the command has run.
    */
   public ApplicationClientStat [] returnAppClientStats();
}
