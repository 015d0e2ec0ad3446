package com.obnefen.eas.api.service;

/**
 * The management service of the server: the MBean server that holds the
 * JSR-77 managed objects and the name parts their object names are built from.
 */
public interface J2EEManagementService extends J2EEManagementMBeanServerHolder {

    /**
     * The domain part of the object names, i.e. the name of the domain.
     */
    public String getDomainNamePart();

    /**
     * The value of the J2EEServer key of the object names, i.e. the name of the server.
     */
    public String getServerNamePart();

    /**
     * Whether the MBean server of the domain manager can be reached from this server.
     */
    public boolean isRemoteMBeanServerAvailable();
}
