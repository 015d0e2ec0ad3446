package com.obnefen.eas.client;

import com.obnefen.eas.api.container.ClientContainer;

public interface ClientContainerCommand {
	
	/**
	 * Set kernel in which current target has been started
	 */
	public void setClientKernel (ClientKernel clientKernel) ;
	
	/**
	 * Set client container under which client is running. 
	 */
	public void setClientContainer (ClientContainer clientContainer);
	
	/**
	 * Additional arguments given by the user to the client container.
	 */
	public void setClientArguments (String[] args);

	/**
	 * ClientKernel.executeCommand calls this after setting kernel and arguments, inside
	 * SecurityContext.doAs for the kernel's subject.
	 */
	public void execute() throws Exception;
}
