/*
 * Settings for a pooled data source built over another data source, which is named by its JNDI
 * name. It also has its own JNDI name, a resource name, a description and an int maximum pool
 * size. Connection testing takes an int interval and a test statement.
 * JDBCChangePooledDataSourceCommand extends this interface without adding members.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCCreatePooledDataSourceCommand
 *
 *   dataSourceJndiName
 *   description
 *   jndiName
 *   maxPoolSizeInt
 *   resourceName
 *
 * , connectionTestInterval
 * , connectionTestStatement
 *
 *   create
 */
public interface JDBCCreatePooledDataSourceCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getDataSourceJndiName ();
   public java.lang.String getDescription ();
   public java.lang.String getJndiName ();
   public int getMaxPoolSizeInt ();
   public java.lang.String getResourceName ();

   public void setDataSourceJndiName (java.lang.String str);
   public void setDescription (java.lang.String str);
   public void setJndiName (java.lang.String str);
   public void setMaxPoolSizeInt (int i);
   public void setResourceName (java.lang.String str);
    
   public int    getConnectionTestInterval ();
   /**
    * The parameter is named secs, which gives the interval's unit.
    */
   public void   setConnectionTestInterval (int secs);

   public String getConnectionTestStatement ();
   public void   setConnectionTestStatement (String text);
   
}
