/*
 * ORB settings that name two thread pools by String, one for acceptors and one general pool.
 */
package com.obnefen.eas.api.tools;

/**
 * <pre>
 * AcceptorThreadPoolName
 * ThreadPoolName
 * 
 */
public interface ChangeORBCommand extends ManagementCommand
{
   // getters and setters
   public String getAcceptorThreadPoolName ();
   public void setAcceptorThreadPoolName (java.lang.String str);

   public String getThreadPoolName ();
   public void setThreadPoolName(java.lang.String str);
}
