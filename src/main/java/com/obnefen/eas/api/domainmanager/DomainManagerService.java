package com.obnefen.eas.api.domainmanager;

import javax.management.MBeanServer;

public interface DomainManagerService
{
    /**
     * These are the values documented for getDomainType(). Interface fields are implicitly public,
     * so any change in their text is visible to every user.
     */
    final static String DOMAIN_WITH_SINGLE_SERVER = "Domain with single server";
    final static String DOMAIN_WITH_SERVERS = "Domain with servers";
    final static String DOMAIN_WITH_CLUSTERS = "Domain with clusters";


    /**
     * If a connection to the MBeanServer on the admin server side could be established
     * then a MBeanServer object <b>from</b> the admin server side domain is returned,
     * otherwise the local MBeanServer is returned.
     *
     * @return MBeanServer holding details about this WebLogic server application.
     */
    public MBeanServer getMBeanServer();


    /**
     * Tells whether getMBeanServer() hands back the admin server side MBeanServer or falls back to
     * the local one.
     */
    public boolean isRemoteMBeanServerAvailable();


    /**
     * Returns the domain type as specified in the weblogic.xml deployment file. <br>
     * <p/>
     * The following types exists:<br>
     * DOMAIN_WITH_SINGLE_SERVER: machines and clusters are not defined in the domain.<br>
     * DOMAIN_WITH_SERVERS: machine names are defined in the domain.<br>
     * DOMAIN_WITH_CLUSTERS: machine names and cluster names are defined in the domain.<br>
     *
     * @return Type of the domain in which this WebLogic Server instance runs.
     */
    public String getDomainType();
}
