package com.obnefen.eas.api.tools;

/** <pre>
 * State: JDBCCreateCMPTypeMappingCommand
 *
 *   name
 *   description
 *   typeMap
 *
 *   create
 */
public interface JDBCCreateCMPTypeMappingCommand extends ManagementCommand
{
   // getters and setters
   public java.lang.String getName ();
   public void setName (java.lang.String str);

   public java.lang.String getDescription ();
   public void setDescription (java.lang.String str);

   /**
    * The mapping entries travel as key/value strings in a Properties object.
    */
   public java.util.Properties getTypeMap ();
   public void setTypeMap (java.util.Properties props);
}
