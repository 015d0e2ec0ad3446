package com.obnefen.eas.domainmanager.kernlet;

import com.obnefen.eas.api.domainmanager.DomainManagerService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.MBeanServer;

/**
 * Kernlet "DomainManager": offers the DomainManagerService and runs the custom services named by
 * customServiceClassnames (':' separated), which register their MBeans through a
 * DelegatingMBeanServer over the server's MBean server.
 */
public class DomainManagerKernlet extends AbstractEASKernlet
{
    protected String customServiceClassnames;
    protected String domainName;
    protected String serverName;
    protected DelegatingMBeanServer mbeanServer;
    protected CustomServicesHelper customServicesHelper;
    protected ServiceImpl service;

    public DomainManagerKernlet()
    {
        setName("DomainManager");
        // After the ManagementKernlet (2), and its MBeans are registered before the system
        // containers start.
        setRunLevel(3);
    }

    protected void doConfigure()
    {
        customServiceClassnames = preferences.get("customServiceClassnames", null);
    }

    protected void doInit() throws KernletInitException
    {
        super.doInit();
        domainName = Util.getDomainName();
        serverName = Util.getServerName();
        mbeanServer = new DelegatingMBeanServer(null, getJ2EEManagementService().getMBeanServer());

        customServicesHelper = new CustomServicesHelper(this);
        if (customServiceClassnames != null)
        {
            customServicesHelper.loadCustomServices(customServiceClassnames);
        }
        customServicesHelper.initCustomServices();

        service = new ServiceImpl();
        ((BeanContextServices) getBeanContext()).addService(DomainManagerService.class, service);
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();
        customServicesHelper.registerCustomServices(mbeanServer);
    }

    protected void doDestroy() throws KernletDestroyException
    {
        super.doDestroy();
        customServicesHelper.destroyCustomServices();
        ((BeanContextServices) getBeanContext()).revokeService(DomainManagerService.class, service, true);
    }

    String getDomainName()
    {
        return domainName;
    }

    String getServerName()
    {
        return serverName;
    }

    class ServiceImpl implements DomainManagerService, BeanContextServiceProvider
    {
        public MBeanServer getMBeanServer()
        {
            return mbeanServer;
        }

        public boolean isRemoteMBeanServerAvailable()
        {
            return mbeanServer.isOnline();
        }

        /**
         * The domain's "domainType"; without it, a domain of one server or of several.
         */
        public String getDomainType()
        {
            ObnefenPreferences domain = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/" + domainName);
            String type = domain.get("domainType", null);
            if (type != null)
            {
                return type;
            }
            try
            {
                return domain.node("servers").childrenNames().length > 1 ? DOMAIN_WITH_SERVERS : DOMAIN_WITH_SINGLE_SERVER;
            }
            catch (Exception e)
            {
                return DOMAIN_WITH_SINGLE_SERVER;
            }
        }

        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
        {
            return new ArrayList().iterator();
        }

        public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
        {
            return this;
        }

        public void releaseService(BeanContextServices bcs, Object requestor, Object service)
        {
        }
    }
}
