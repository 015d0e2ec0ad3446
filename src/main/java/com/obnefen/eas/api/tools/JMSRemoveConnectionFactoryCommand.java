/*
 * Holds the name of the JMS connection factory that this command removes.
 */
package com.obnefen.eas.api.tools;

public interface JMSRemoveConnectionFactoryCommand extends ManagementCommand {
	
	public String getFactoryName ();
	
	public void setFactoryName(String newfactoryname);
}
