package com.obnefen.eas.api.tools;

/**
 * Command line command for removing a JMS destination.
 * */
public interface JMSRemoveDestinationCommand extends ManagementCommand {
	
    /**
     Gets the name of the destination, which should be removed.
    */
	public String getDestinationName ();
	
	/**
	 Sets the name of the destination, which should be removed.
	*/
	public void setDestinationName(String newdestinationname);
}
