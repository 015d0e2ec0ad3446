package com.obnefen.eas.api.container;

/**
 * The service that creates, removes, starts and stops the system containers of the server.
 */
public interface SystemManager {

    public void createSystemContainer(String name, String description, String securityRealm,
            boolean fileMonitoringEnabled, int fileMonitoringInterval, int containerRunLevel,
            String volumeInflateStrategy, int classLoaderIsolationLevel, boolean kernelContainer)
        throws Exception;

    public void removeSystemContainer(String name) throws Exception;

    public void startSystemContainer(String name) throws Exception;

    public void stopSystemContainer(String name) throws Exception;

    public void restartSystemContainer(String name) throws Exception;

    public String[] getSystemContainerNames();

    public SystemContainer[] getSystemContainers();

    /**
     * Throws IllegalArgumentException if there is no system container of that name.
     */
    public SystemContainer getSystemContainer(String name);
}
