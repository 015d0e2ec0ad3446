/*
 * Builds a FileBasedRepositoryService over the repository cache directory when the kernlet
 * initialises. It offers that service to the bean context as RepositoryService through the inner
 * Provider, and revokes it on destroy. The provider returns the module's current service field, so
 * what requestors get follows the init and destroy cycle.
 */
package com.obnefen.eas.repository;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.api.service.RepositoryService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Kernlet "Repository": offers the server's cache of deployed archives
 * (servers/&lt;server&gt;/repo of the domain) as the RepositoryService.
 */
public class RepositoryModule extends AbstractEASKernlet
{
    private static final Category log = Category.getInstance(RepositoryModule.class);

    /**
     * Set in doInit and cleared in doDestroy; a lookup made after destroy yields null.
     */
    protected FileBasedRepositoryService service;
    protected Provider provider;

    public RepositoryModule()
    {
        setName("Repository");
        // After the ManagementKernlet (2), before the system containers look the service up.
        setRunLevel(3);
    }

    protected void doConfigure()
    {
    }

    /**
     * The service is built before the provider is registered, so a failure to create it registers
     * nothing and surfaces as KernletInitException with its cause.
     */
    protected void doInit() throws KernletInitException
    {
        super.doInit();
        try
        {
            service = new FileBasedRepositoryService(this, Util.getRepositoryCache());
        }
        catch (Exception e)
        {
            throw new KernletInitException(this, e, "Unable to create the repository");
        }
        provider = new Provider();
        ((BeanContextServices) getBeanContext()).addService(RepositoryService.class, provider);
        if (log.isDebugEnabled()) log.debug("Repository in " + Util.getRepositoryCache());
    }

    protected void doDestroy() throws KernletDestroyException
    {
        // provider is null when doInit failed or destroy already ran, so a registration is revoked
        // only once; true revokes it from current users at once.
        super.doDestroy();
        if (provider != null)
        {
            ((BeanContextServices) getBeanContext()).revokeService(RepositoryService.class, provider, true);
            provider = null;
        }
        service = null;
    }

    protected J2EEManagementService getJ2EEManagementService()
    {
        return super.getJ2EEManagementService();
    }

    class Provider implements BeanContextServiceProvider
    {
        public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
        {
            // No selectors are offered; getService ignores the selector and gives every requestor
            // the same instance.
            return new ArrayList().iterator();
        }

        public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
        {
            return service;
        }

        public void releaseService(BeanContextServices bcs, Object requestor, Object service)
        {
        }
    }
}
