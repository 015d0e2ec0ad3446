/*
 * Abstract base for a server instance: it holds the ServerConfiguration that subclasses use when
 * they start, stop or kill a process by pid, and turns that configuration into one of two start
 * command lines. Both builders read the configuration field directly, so setServerConfiguration
 * must be called before either is used.
 */
package com.obnefen.eas.nodemanager;

import java.util.Iterator;

public abstract class BaseServerInstance implements ServerInstance {
   protected ServerConfiguration serverConfiguration;
    
   /**
    * Start this instance.
    *
    * @return pid for this process 
    */
   public abstract int start();

   /**
    * Stop this instance.
    * 
    * @return true if success
    */ 
    public abstract boolean stop(int pid);
    
    /**
     * Kill this instance.
     * 
     * @return true if success
     */
    public abstract boolean kill(int pid);

    /**
     * Get the server configuration.
     * 
     * @return the server configuration
     */
    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }
    
    /**
     * Set the server configuration.
     * 
     * @param serverConfiguration the new server configuration
     */
    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * Builds the start command in the "server start" form: command, fixed words, flags, one
     * "-define" per define and one "-vmargs" per vm property in collection order, then server,
     * domain and node. Values are appended as they are, with no quoting. Example: command eas,
     * debug on, define a=1, vmprop -Xmx512m, server s1, domain d, node n gives "eas server start
     * -debug -define a=1 -vmargs -Xmx512m -server s1 -domain d -node n".
     */
    public String constructStartServerCommand() {
        StringBuffer cmd = new StringBuffer();
        
        cmd.append(serverConfiguration.getEasCommand());
        cmd.append(" server start");
        if (serverConfiguration.getDebug())
            cmd.append(" -debug");
        if (serverConfiguration.getDevel())
            cmd.append(" -devel");
        Iterator definesIterator = serverConfiguration.getDefines().iterator();
        while (definesIterator.hasNext()) {
            String element = (String)definesIterator.next();
            cmd.append(" -define ");
            cmd.append(element);
        }
        Iterator vmpropsIterator = serverConfiguration.getVmprops().iterator();
        while (vmpropsIterator.hasNext()) {
            String element = (String)vmpropsIterator.next();
            cmd.append(" -vmargs ");
            cmd.append(element);
        }
        cmd.append(" -server ");
        cmd.append(serverConfiguration.getServer());
        cmd.append(" -domain ");
        cmd.append(serverConfiguration.getDomain());
        cmd.append(" -node ");
        cmd.append(serverConfiguration.getNode());
        return cmd.toString();        
    }

    /**
     * Builds the other start command, which uses "-vmprop", passes the server name twice and ends
     * with "-start"; with the same example values it gives "eas -debug -define a=1 -vmprop
     * -Xmx512m -servername s1 server -domain d -server s1 -node n -start".
     */
    public String construct31StartServerCommand() {
        StringBuffer cmd = new StringBuffer();
        
        cmd.append(serverConfiguration.getEasCommand());
        if (serverConfiguration.getDebug())
            cmd.append(" -debug");
        if (serverConfiguration.getDevel())
            cmd.append(" -devel");
        Iterator definesIterator = serverConfiguration.getDefines().iterator();
        while (definesIterator.hasNext()) {
            String element = (String)definesIterator.next();
            cmd.append(" -define ");
            cmd.append(element);
        }
        Iterator vmpropsIterator = serverConfiguration.getVmprops().iterator();
        while (vmpropsIterator.hasNext()) {
            String element = (String)vmpropsIterator.next();
            cmd.append(" -vmprop ");
            cmd.append(element);
        }
        cmd.append(" -servername ");
        cmd.append(serverConfiguration.getServer());
        cmd.append(" server");
        cmd.append(" -domain ");
        cmd.append(serverConfiguration.getDomain());
        cmd.append(" -server ");
        cmd.append(serverConfiguration.getServer());
        cmd.append(" -node ");
        cmd.append(serverConfiguration.getNode());
        cmd.append(" -start");

        return cmd.toString();        
    }
}
