package com.obnefen.eas.api.tools;

/*
 *   <method>ChangeJMSConnectionFactory</method>
 *   <architecture/>
 *   <description>Change a JMS connection factory.</description>
 *   <method-arguments>
 *     <param>name</param>
 *     <description>Name of the connection factory to change</description>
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
public interface JMSChangeConnectionFactoryCommand extends JMSCreateConnectionFactoryCommand
{
}
