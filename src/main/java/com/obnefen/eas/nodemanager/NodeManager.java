package com.obnefen.eas.nodemanager;

/**
 * Every operation is keyed by the instance name from the node manager configuration file.
 * servers() lists configured instances, and runningServers() lists instances recorded as started.
 */
public interface NodeManager {
    /**
     * Start an EAS instance.
     * 
     * @param easInstance the EAS instance name
     * @return true if success
     */
    public boolean start(String easInstance);
    
    /**
     * Stop an EAS instance.
     * 
     * @param easInstance the EAS instance name
     * @return true if success
     */
    public boolean stop(String easInstance);
    
    /**
     * Kill an EAS instance.
     * 
     * @param easInstance the EAS instance name
     * @return true if success
     */
    public boolean kill(String easInstance);
    
    /**
     * Get a list of available EAS instances.
     * 
     * @return the list of available EAS instances
     */
    public String[] servers();
    
    /**
     * Get a list of running EAS instances.
     * 
     * @return the list of running EAS instances
     */
    public String[] runningServers();
}
