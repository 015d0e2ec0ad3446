package com.obnefen.eas.api.tools;

/*
 *   <method>AddJMSConnectionFactory</method>
 *   <architecture/>
 *   <description>Add/create a JMS connection factory.</description>
 *   <method-arguments>
 *     <param>name</param>
 *     <description>Name of the hierarchy node to create</description>
 *     <type>string</type>
 *   </method-arguments>
 *   <param>clientId</param>
 *   <description>Optional client id to set on created connections</description>
 *   <type>string</type>
 *   <param>description</param>
 *   <description>Optional description for this connection factory</description>
 *   <type>string</type>
 *   <param>kind</param>
 *   <description>Either Queue or Topic to indicate the variant of the JMS connection factory</description>
 *   <type>string</type>
 *   <param>jndiName</param>
 *   <description>JNDI name to bind to</description>
 *   <type>string</type>
 *   <param>factoryUsername</param>
 *   <description>User name for connections created by this factory</description>
 *   <type>string</type>
 *   <param>factoryPassword</param>
 *   <description>Password for connections created by this factory</description>
 *   <type>string</type>
 */
public interface JMSCreateConnectionFactoryCommand extends ManagementCommand
{
   /**
    * Interface fields are implicitly public static final, so these two are constants.
    */
   public static String QUEUE_KIND = "Queue";
   /**
    * The capitalised words are the exact kind values; compare them with equals, not ==.
    */
   public static String TOPIC_KIND = "Topic";
   
   //
   // getters and setters
   //
   public java.lang.String getClientID ();
   public java.lang.String getDescription ();
   /**
    * The factory name is the name argument of the method described above.
    */
   public java.lang.String getFactoryName ();
   public java.lang.String getJndiName ();
   public java.lang.String getKind ();
   public java.lang.String getFactoryPassword ();
   /**
    * The factory user name and password apply to connections the factory creates.
    */
   public java.lang.String getFactoryUserName ();

   /**
    * Spelled ClientID here, while the described parameter is clientId.
    */
   public void setClientID (java.lang.String str);
   public void setDescription (java.lang.String str);
   public void setFactoryName (java.lang.String str);
   /**
    * The JNDI name the factory is bound to.
    */
   public void setJndiName (java.lang.String str);
   /** One of: Queue | Topic.*/
   public void setKind (java.lang.String str);
   public void setFactoryPassword (java.lang.String str);
   public void setFactoryUserName (java.lang.String str);
}
