package com.obnefen.eas.api.domainmanager;

import javax.management.MBeanServer;

/**
 * Interface for all custom services that should be hosted by the
 * HTTP Admin Console and which needs a link to the WebLogic MBeanServer.
 * <p/>
 * Custom services that should be started automatically by the server
 * should annotate the "custom service impl" with <tt>@Service</tt>.
 * <pre>
 *   &#064;Service
 *   public class MDSAdminHttpServiceImpl implements MDSAdminHttpService
 *   {
 *      ...
 *
 *      public void init(final String machine, final String domainType)
 *      {
 *         ...
 *      }
 *   }
 * </pre>
 *
 */
public interface DomainManagerCustomService
{
    /**
     * Retrieve references to the MBeanServer on this machine and the
     * admin server.
     *
     * @param pDomainManagerServer       Connection to the MBeanServer on admin server side.
     */
    public void register(MBeanServer pDomainManagerServer);


    /**
     * Init the service on this machine.
     *
     * @param pSystemName  System name. If the system is part of a distributed system then this is identical to the
     *                     cluster name. Can't be null.
     * @param pServerName  Machine name (name of the WebLogic Server for this application). Can't be null.
     */
    public void init(final String pSystemName, final String pServerName);


    /**
     * When the class is destroyed it should close all links to external resources
     * and release all memory.
     */
    public void destroy();
}
