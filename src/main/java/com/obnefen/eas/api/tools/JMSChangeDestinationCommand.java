package com.obnefen.eas.api.tools;

/*
*   <method>ChangeJMSDestination</method>
*   <architecture/>
*   <description>Change a JMS destination.</description>
*   <method-arguments>
*     <param>name</param>
*     <description>Name of the destination to change</description>
*     <type>string</type>
*   </method-arguments>
*   <param>type</param>
*   <description>Either a Queue or Topic to indicate the variant of the JMS destination</description>
*   <type>string</type>
*   <param>description</param>
*   <description>Optional description for this destination</description>
*   <type>string</type>
*   <param>jndiName</param>
*   <description>JNDI name to bind to</description>
*   <type>string</type>
*/
public interface JMSChangeDestinationCommand extends JMSCreateDestinationCommand
{
}
