package com.obnefen.eas.client;

import com.obnefen.eas.api.container.ClientContainer;

public abstract class AbstractClientContainerCommand implements ClientContainerCommand {
	
	protected ClientKernel clientKernel;
	protected ClientContainer clientContainer;
	protected String[] clientArguments;
	
	public void setClientKernel (ClientKernel clientKernel) {
		this.clientKernel = clientKernel;
	}

	public void setClientContainer (ClientContainer cc) {
		this.clientContainer = cc;
	}

	public void setClientArguments (String[] args) {
		this.clientArguments = args;
	}
	
	/**
	 * Shuts down the client kernel and exits the VM.
	 * 
	 * @param exitCode The exit code passed to System.exit().
	 */
	protected void exitClientContainer (int exitCode) {
		// Passing true makes the kernel call System.exit after stopping and destroying kernlets,
		// so this call does not return normally.
		this.clientKernel.shutdown(true, exitCode);
	}
	
	public abstract void execute() throws Exception;
}
