package com.obnefen.eas.domainmanager.kernlet;

import com.obnefen.eas.api.domainmanager.DomainManagerService;
import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.api.serverbus.DomainGroup;
import com.obnefen.eas.api.serverbus.DomainServiceDescriptor;
import com.obnefen.eas.api.serverbus.DomainServiceListener;
import com.obnefen.eas.api.serverbus.ServerBus;
import com.obnefen.eas.api.serverbus.ServerBusService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.DomainUtil;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Kernlet "DomainManager": offers the DomainManagerService and runs the custom services named by
 * customServiceClassnames (':' separated), which register their MBeans through a
 * DelegatingMBeanServer over the server's MBean server. In a domain of several servers, the
 * domain's activeDomainManager publishes its MBean server in the domain group of the server bus;
 * every other server connects its MBean server to it and registers its MBeans there too.
 */
public class DomainManagerKernlet extends AbstractEASKernlet
{
    private static final Category log = Category.getInstance(DomainManagerKernlet.class);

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
        MBeanServer server = getJ2EEManagementService().getMBeanServer();
        mbeanServer = server instanceof DelegatingMBeanServer ? (DelegatingMBeanServer) server : new DelegatingMBeanServer(null, server);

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

        BeanContextServices services = (BeanContextServices) getBeanContext();
        if (!DomainManagerService.DOMAIN_WITH_SINGLE_SERVER.equals(service.getDomainType()) && services.hasService(ServerBus.class))
        {
            try
            {
                joinDomainGroup((ServerBus) services.getService(this, this, ServerBus.class, null, this));
            }
            catch (Exception e)
            {
                log.error("Unable to reach the domain manager through the server bus", e);
            }
        }
    }

    /**
     * The domain manager publishes its MBean server in the domain group; another server connects
     * to the one it finds there.
     */
    protected void joinDomainGroup(ServerBus bus) throws Exception
    {
        DomainGroup group = bus.joinDomainGroup(null);
        String manager = DomainUtil.getDomainPreferences(domainName).get("activeDomainManager", serverName);
        if (manager.equals(serverName))
        {
            group.publishService(new RemoteMBeanServerImpl(serverName, mbeanServer), group.createServiceDescriptor());
            return;
        }
        group.addDomainServiceListener(new DomainServiceListener()
        {
            public void serviceAdded(ServerBusService remote, DomainServiceDescriptor descriptor)
            {
                connect((RemoteMBeanServer) remote);
            }

            public void serviceRemoved(ServerBusService remote, DomainServiceDescriptor descriptor)
            {
                // the domain manager has gone: calls stay here until it is back
                mbeanServer.setRemoteMBeanServer(null);
            }
        }, RemoteMBeanServer.class);
        RemoteMBeanServer remote = (RemoteMBeanServer) group.discoverService(RemoteMBeanServer.class, group.createServiceDescriptor());
        if (remote != null)
        {
            connect(remote);
        }
    }

    /**
     * Registers at the domain manager's MBean server the MBeans registered here so far, then hands
     * later calls on to it. The calls go there only once the MBeans are there: until then a
     * kernlet starting on another thread still finds them here.
     */
    synchronized void connect(RemoteMBeanServer remote)
    {
        if (mbeanServer.isOnline())
        {
            return;
        }
        // rounds until no MBean was registered here during the last one
        Set done = new HashSet();
        Map registered = mbeanServer.getRegisteredObjectsMap();
        while (!registered.isEmpty())
        {
            register(remote, registered);
            done.addAll(registered.keySet());
            registered = mbeanServer.getRegisteredObjectsMap();
            registered.keySet().removeAll(done);
        }
        mbeanServer.setRemoteMBeanServer(remote);
    }

    private void register(RemoteMBeanServer remote, Map registered)
    {
        for (Iterator i = registered.keySet().iterator(); i.hasNext();)
        {
            ObjectName name = (ObjectName) i.next();
            Object object = registered.get(name);
            try
            {
                remote.registerMBean(object instanceof AbstractJ2EEManagedObject ? ((AbstractJ2EEManagedObject) object).getStub() : object,
                        name, object.getClass().getName() + "MBean");
            }
            catch (Exception e)
            {
                if (log.isDebugEnabled()) log.debug("Not registered with the domain manager: " + name, e);
            }
        }
    }

    protected void doDestroy() throws KernletDestroyException
    {
        super.doDestroy();
        customServicesHelper.destroyCustomServices();
        mbeanServer.setRemoteMBeanServer(null);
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
            ObnefenPreferences domain = DomainUtil.getDomainPreferences(domainName);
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
