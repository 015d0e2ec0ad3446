/*
 * Keeps the server's mail configurations in JNDI and JMX through the kernlet lifecycle. doInit
 * builds the MailResourceMO, which reads one MailConfMO per configuration node. doStart sets the
 * started flag, binds each configuration's session and registers the resource and configuration
 * MBeans. doStop unbinds the sessions before it clears the flag. bind and unbind are the shared
 * entry points that MailConfMO setters and MailResourceMO create and remove call; they act only
 * while the flag is set, so changes made while stopped are bound at the next start.
 */
package com.obnefen.eas.mail;

import com.obnefen.eas.api.container.NamingService;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * Kernlet "Mail": the server's mail configurations. When started it binds the mail session of
 * every configuration under its JNDI name and registers the MailResource and MailConf managed
 * objects with the MBean server, through which `eas mail create/remove` add and remove them.
 */
public class MailResourceKernlet extends AbstractEASKernlet
{
    static final Category log = Category.getInstance(MailResourceKernlet.class);
    protected MailResourceMO mailResourceMo;
    /**
     * True between doStart and doStop; while it is false, bind and unbind do nothing.
     */
    protected boolean started;

    public MailResourceKernlet()
    {
        setName("Mail");
        setRunLevel(8);
    }

    protected void doConfigure()
    {}

    protected void doInit() throws KernletInitException
    {
        try
        {
            mailResourceMo = new MailResourceMO(this);
        }
        catch (RemoteException e)
        {
            // Without the resource object no later step can run, so a failed export stops
            // initialisation.
            throw new KernletInitException(this, e, "Could not export MailResource");
        }

        try
        {
            mailResourceMo.configure(preferences);
        }
        catch (Exception e)
        {
            // A failed read is only logged, so the kernlet still starts with the configurations
            // read before the failure, possibly none.
            log.error("Failed to read the mail configurations", e);
        }
    }

    protected void doStart() throws KernletStartException
    {
        super.doStart();
        // Set before the binding loop, because bind ignores every call while the flag is false.
        started = true;

        for (Iterator i = mailResourceMo.getMailConfs().iterator(); i.hasNext();)
        {
            MailConfMO mailConfMO = (MailConfMO)i.next();
            try
            {
                bind(mailConfMO);
            }
            catch (NamingException e)
            {
                // One failed binding is logged and the loop goes on with the next configuration.
                log.error("Failed to bind the mail session " + mailConfMO.getJndiName(), e);
            }
        }

        J2EEManagementService mgmtService = getJ2EEManagementService();
        MBeanServer mbeanServer = mgmtService.getMBeanServer();
        String serverName = mgmtService.getServerNamePart();

        try
        {
            // A failed registration is only a warning; the sessions stay bound and each
            // configuration is still tried below.
            mailResourceMo.exportAndRegisterWithMBeanServer(mbeanServer,
                    new ObjectName(Util.createMailResourceName("MailResources", serverName, null)));
        }
        catch (Exception e)
        {
            log.warn("Mail kernlet failed to initialize its management aspect", e);
        }

        for (Iterator i = mailResourceMo.getMailConfs().iterator(); i.hasNext();)
        {
            MailConfMO mailConfMO = (MailConfMO)i.next();
            try
            {
                // Each configuration's object name is built from its own name, the MailResources
                // parent name and the server's name part.
                mailConfMO.exportAndRegisterWithMBeanServer(mbeanServer, new ObjectName(
                        Util.createMailConfName(mailConfMO.getName(), "MailResources", serverName, null)));
            }
            catch (Exception e)
            {
                log.error("Failed to register ManagedObject representing the mail configuration: " + mailConfMO.getName(), e);
            }
        }
    }

    protected void doStop() throws KernletStopException
    {
        for (Iterator i = mailResourceMo.getMailConfs().iterator(); i.hasNext();)
        {
            MailConfMO mailConfMO = (MailConfMO)i.next();
            try
            {
                unbind(mailConfMO);
            }
            catch (NamingException e)
            {
                log.warn("Failed to unbind the mail session " + mailConfMO.getJndiName(), e);
            }
        }
        // Cleared only after the unbind loop, because unbind would skip every configuration once
        // the flag is false.
        started = false;
        super.doStop();
    }

    /**
     * Binds the configuration's session under its JNDI name while the kernlet runs.
     */
    void bind(MailConfMO mailConfMO) throws NamingException
    {
        NamingService namingService = getNamingService();
        // With the kernlet stopped, no naming service or no JNDI name, the call does nothing.
        // rebind replaces an existing binding, so a setter that changes sender or host can call
        // this again without unbinding first.
        if (started && namingService != null && mailConfMO.getJndiName() != null)
        {
            // The bound object is Referenceable, so the naming service can keep its Reference; a
            // lookup then gives a javax.mail Session built by JavaMailSessionConfig.Factory.
            namingService.rebind(mailConfMO.getJndiName(), mailConfMO.getSessionConfig());
        }
    }

    void unbind(MailConfMO mailConfMO) throws NamingException
    {
        NamingService namingService = getNamingService();
        // Same guards as bind. The name is read from the configuration node, so this must run
        // before that node is removed or its jndiName changed.
        if (started && namingService != null && mailConfMO.getJndiName() != null)
        {
            namingService.unbind(mailConfMO.getJndiName());
        }
    }
}
