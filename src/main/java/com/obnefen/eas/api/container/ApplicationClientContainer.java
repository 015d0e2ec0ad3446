package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.ApplicationClient;

/**
 * The container of J2EE application clients: runs their main classes in the client kernel.
 */
public interface ApplicationClientContainer extends ClientContainer {

    public void invokeApplicationClient(ApplicationClient appClient, String[] appClientArgs) throws Exception;

    public void invokeClass(Class mainClass, String[] args) throws Exception;
}
