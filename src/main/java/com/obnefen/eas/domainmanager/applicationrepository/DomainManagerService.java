/*
 * Domain manager custom service that creates the file-based application repository on the domain's
 * repository directory and exposes it as an MBean. init must run before register, since it creates
 * both the repository and the object name that register uses. register records the MBean server
 * only on success, so destroy unregisters only an MBean that was actually registered.
 */
package com.obnefen.eas.domainmanager.applicationrepository;

import com.obnefen.eas.api.domainmanager.DomainManagerCustomService;
import com.obnefen.eas.util.Util;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Custom service of the domain manager: hosts the domain's application repository
 * (the domain's applicationrepository directory) as the MBean
 * &lt;domain&gt;:j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository.
 */
public class DomainManagerService implements DomainManagerCustomService
{
    private static final Category log = Category.getInstance(DomainManagerService.class);

    protected ApplicationRepository repository;
    protected ObjectName objectName;
    protected MBeanServer mbeanServer;

    public void init(String domainName, String serverName)
    {
        repository = new ApplicationRepository(Util.getAppRepository());
        try
        {
            // The domain name becomes the ObjectName domain, so characters not allowed there fail
            // here.
            objectName = new ObjectName(domainName + ":j2eeType=ObnefenApplicationRepository,name=filebasedApplicationRepository");
        }
        catch (Exception e)
        {
            // Any failure building the name is reported as a bad domain name, without the original
            // cause.
            throw new IllegalArgumentException("Bad domain name: " + domainName);
        }
    }

    public void register(MBeanServer domainManagerServer)
    {
        try
        {
            domainManagerServer.registerMBean(repository, objectName);
            // Set after registerMBean succeeds, so a failed registration leaves it null and
            // destroy does nothing.
            mbeanServer = domainManagerServer;
        }
        catch (Exception e)
        {
            // Registration errors are logged, not thrown, so the domain manager goes on without
            // the repository MBean.
            log.error("Unable to register " + objectName, e);
        }
    }

    public void destroy()
    {
        if (mbeanServer != null)
        {
            try
            {
                mbeanServer.unregisterMBean(objectName);
            }
            catch (Exception e)
            {
                log.warn("Unable to unregister " + objectName, e);
            }
            // Cleared so a second destroy call does not try to unregister again.
            mbeanServer = null;
        }
    }
}
