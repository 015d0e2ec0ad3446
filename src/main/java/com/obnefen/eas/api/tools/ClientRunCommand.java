/*
 * Settings for running a client: the class name and the client bundle as Strings, allow-exit and
 * exit flags, an argument array, a splash File and an inflate directory. Each has a getter and a
 * setter.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: ClientRunCommand
 *
 *    className
 *    clientBundle
 *
 *    <strong>DisableOption</strong>
 *
 *      allowExit
 *      exit
 *
 *    create
 */
public interface ClientRunCommand extends ManagementCommand
{
   // getters and setters
   public boolean isAllowexit ();
   public java.lang.String getClassName ();
   public java.lang.String getClientBundle ();
   public boolean isExit ();

   public void setAllowexit (boolean b);

   public void setClassName (java.lang.String str);

   public void setClientBundle (java.lang.String str);

   public void setExit (boolean b);

   /**
    * The argument array belongs to the client being run, not to this command.
    */
   public String[] getClientArgs();
   public void     setClientArgs( String[] args );

   public void setSplash (java.io.File file);
   public java.io.File getSplash ();
   public void setInflateDir (java.io.File dir);
   public java.io.File getInflateDir ();
}
