/*
 * Declares the JSR-77 managed object for administering application clients: it lists
 * ApplicationClientStat records and publishes a Message to clients.
 */
package com.obnefen.eas.appclientadmin.server;

import com.obnefen.eas.api.clientcontainer.ApplicationClientStat;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.management.model.J2EEManagedObject;

/**
 * Management interface of the client administration (j2eeType=AppClientAdmin).
 */
public interface AppClientAdminKernletMOMBean extends J2EEManagedObject {

	public ApplicationClientStat[] listClients();

	public void publishMessage(Message message);
}
