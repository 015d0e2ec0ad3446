/*
 * Transaction manager settings: a global-bind flag, a manager name and an int default transaction
 * timeout, each with a getter and a setter.
 */
package com.obnefen.eas.api.tools;

/**
 * <pre>
 * GlobalBind
 * TmName
 * defaultTransactionTimeout
 * 
 */
public interface ChangeJTACommand extends ManagementCommand
{
   // getters and setters
   public boolean isGlobalBind();   
   public void setGlobalBind(boolean b);
   public String  getTmName();
   public void  setTmName( String s);
   public void  setDefaultTransactionTimeout( int i );
   public int   getDefaultTransactionTimeout( );   
}
