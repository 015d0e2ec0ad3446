/*
 * Settings for the embedded database: an int port, a String address and an enabled flag, each with
 * a getter and a setter.
 */
package com.obnefen.eas.api.tools;

/**
 * <pre>
 * Port
 * Address
 * Enabled
 * 
 */
public interface ChangeEmbeddedDBCommand extends ManagementCommand
{
   // getters and setters
   public int getPort();
   public void setPort(int port);
   public String getAddress();
   public void setAddress(String address);
   public boolean isEnabled();
   public void setEnabled(boolean enabled);
}
