package com.obnefen.eas.api.clientcontainer;

/**
 * The client administration as the tools use it (through the AppClientAdmin management object).
 */
public interface ToolAppClientAdministrator {

	public ApplicationClientStat[] listClients();

	public void publishMessage(Message message);
}
