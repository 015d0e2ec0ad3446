/*
 * Settings for changing a data source named by its resource name. They cover a CMP type mapping
 * name, a description, a JNDI name, and two Properties sets, one for the driver and one for the
 * data-source loader.
 */
package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCChangeDataSourceCommand
 *
 *   cmpTypeMapping
 *   dataSourceLoaderProperties
 *   description
 *   driverProperties
 *   jndiName
 *   resourceName
 *
 *   create
 */
public interface JDBCChangeDataSourceCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getCmpTypeMapping ();
   /**
    * Held apart from the driver properties, and each set has its own setter.
    */
   public java.util.Properties getDataSourceLoaderProperties ();
   public java.lang.String getDescription ();
   public java.util.Properties getDriverProperties ();
   public java.lang.String getJndiName ();
   public java.lang.String getResourceName ();

   public void setCmpTypeMapping (java.lang.String str);

   public void setDataSourceLoaderProperties (java.util.Properties props);

   public void setDescription (java.lang.String str);

   public void setDriverProperties (java.util.Properties props);

   public void setJndiName (java.lang.String str);

   public void setResourceName (java.lang.String str);
}
