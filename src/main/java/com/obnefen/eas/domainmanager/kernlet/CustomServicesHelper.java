/*
 * Turns a colon-separated list of class names into service objects and then drives those objects
 * through their lifecycle, logging each per-service failure instead of throwing it.
 * loadCustomServices builds the customServices list. initCustomServices, registerCustomServices
 * and destroyCustomServices then walk that list in load order, calling init with the kernlet's
 * domain and server names, register with a given MBeanServer, and destroy. Each of those three
 * does nothing until loadCustomServices has run, because they skip a null list; the helper itself
 * does not enforce which of them runs first.
 */
package com.obnefen.eas.domainmanager.kernlet;

import com.obnefen.eas.api.domainmanager.DomainManagerCustomService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

import org.apache.log4j.Category;

public class CustomServicesHelper
{
private static final Category log = Category.getInstance(CustomServicesHelper.class);
    /**
     * Supplies the domain and server names that initCustomServices reads once and hands to every
     * service.
     */
    protected DomainManagerKernlet kernlet;
    /**
     * Null until loadCustomServices runs. It holds only objects that passed the
     * DomainManagerCustomService check, which is what lets the later methods cast each element
     * without testing it.
     */
    protected ArrayList customServices;

    CustomServicesHelper(DomainManagerKernlet kernlet)
    {
        super();
        this.kernlet = kernlet;
    }

    protected void loadCustomServices(String customServiceClassnames)
    {
        // StringTokenizer skips empty tokens, so "a.A::b.B:" yields exactly two class names, and a
        // string with no names leaves an empty list.
        StringTokenizer st = new StringTokenizer(customServiceClassnames, ":");
        // Each call replaces the previous list, so only the services from the latest call are seen
        // by the other methods.
        this.customServices = new ArrayList();
        while (st.hasMoreTokens())
        {
            String classname = st.nextToken();
            Class serviceClass = null;
            try
            {
                // Checked failures such as ClassNotFoundException are logged and that name is
                // skipped. Errors such as ExceptionInInitializerError are not caught by this catch
                // and end the whole loading loop.
                serviceClass = Class.forName(classname);
            }
            catch (Exception e)
            {
                log.error("Failed to load DomainManagerCustomService; classname=" + classname, e);
            }
            if (serviceClass != null)
            {
                Object serviceObject = null;
                try
                {
                    // Needs an accessible no-argument constructor. Any failure leaves
                    // serviceObject null, so this name adds nothing.
                    serviceObject = serviceClass.newInstance();
                }
                catch (Exception e)
                {
                    log.error("Failed to instantiate DomainManagerCustomService; classname=" + classname, e);
                }
                // An instance of some other type is dropped without a log entry and never reaches
                // the list.
                if (serviceObject != null && serviceObject instanceof DomainManagerCustomService)
                {
                    this.customServices.add(serviceObject);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Did load DomainManagerCustomService; classname=" + classname);
                    }
                }
            }
        }
    }

    protected void initCustomServices()
    {
        if (this.customServices != null)
        {
            Iterator services = this.customServices.iterator();
            String domainName = this.kernlet.getDomainName();
            String serverName = this.kernlet.getServerName();
            while (services.hasNext())
            {
                DomainManagerCustomService service = (DomainManagerCustomService) services.next();
                try
                {
                    // A failure from one service is logged, and the loop goes on with the next
                    // service.
                    service.init(domainName, serverName);
                    if (log.isDebugEnabled())
                    {
                        // The inner try keeps an exception from toString from being logged as a
                        // failed init.
                        try
                        {
                            log.debug("Did initalize customService=" + service.toString());
                        }
                        catch (Exception e)
                        {
                            // purposedly not handled
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to initialize DomainManagerCustomService (classname=" + service.getClass().getName() + ")", e);
                }
            }
        }
    }

    protected void registerCustomServices(MBeanServer mbeanServer)
    {
        if (this.customServices != null)
        {
            Iterator services = this.customServices.iterator();
            while (services.hasNext())
            {
                DomainManagerCustomService service = (DomainManagerCustomService) services.next();
                try
                {
                    // Every service receives the same mbeanServer, and one failing register does
                    // not stop the rest.
                    service.register(mbeanServer);
                    if (log.isDebugEnabled())
                    {
                        try
                        {
                            log.debug("Did execute register(mbeanServer) on customService=" + service.toString());
                        }
                        catch (Exception e)
                        {
                            // purposedly not handled
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to register DomainManagerCustomService (classname=" + service.getClass().getName() + ") with mbeanServer", e);
                }
            }
        }
    }

    protected void destroyCustomServices()
    {
        if (this.customServices != null)
        {
            Iterator services = this.customServices.iterator();
            while (services.hasNext())
            {
                DomainManagerCustomService service = (DomainManagerCustomService) services.next();
                try
                {
                    // Destroy is attempted on every loaded service, including one whose init or
                    // register failed earlier.
                    service.destroy();
                    if (log.isDebugEnabled())
                    {
                        try
                        {
                            log.debug("Did execute destroy() on customService=" + service.toString());
                        }
                        catch (Exception e)
                        {
                            // purposedly not handled
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to destroy DomainManagerCustomService (classname=" + service.getClass().getName() + ")", e);
                }
            }
        }
    }
}
