package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.clientcontainer.Message;

/**
 * Management interface of the client administration (j2eeType=AppClientAdmin).
 */
public interface AppClientAdminKernletMOMBean {

	public ApplicationClientStat[] listClients();

	public void publishMessage(Message message);
}
