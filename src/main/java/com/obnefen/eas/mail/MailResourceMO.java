/*
 * Holds the live list of MailConfMO objects and the preferences node under which each
 * configuration has a child node. configure fills the list from the existing child nodes and must
 * run before createMailConf, which uses the node it stores. createMailConf and removeMailConf keep
 * the node, the JNDI binding done through the kernlet, the list and the MBean registration in
 * step. When a later step fails, they undo the node or the binding.
 */
package com.obnefen.eas.mail;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.management.servermodel.Util;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import org.apache.log4j.Category;

/**
 * Managed object of the server's mail configurations ("MailResources"). The configurations are
 * kept below the Mail kernlet's node, one node per configuration under "mailconfs".
 */
public class MailResourceMO
    extends J2EEResourceImpl
    implements MailResourceMOMBean
{
    private static final Category log = Category.getInstance(MailResourceMO.class);

    protected MailResourceKernlet kernlet;
    protected ObnefenPreferences mailConfsPrefs;
    /**
     * Shared with the kernlet, which iterates it in doStart and doStop; create and remove change
     * it while holding this object's lock.
     */
    protected List mailConfs = new ArrayList();

    public MailResourceMO(MailResourceKernlet kernlet)
        throws RemoteException
    {
        super();
        this.kernlet = kernlet;
    }

    public void configure(ObnefenPreferences preferences)
        throws BackendStoreException, RemoteException
    {
        mailConfsPrefs = preferences.node("mailconfs");
        // Each child node name becomes one MailConfMO; a node named c1 with no name key still gets
        // the name c1 from MailConfMO's default.
        String[] names = mailConfsPrefs.childrenNames();
        for (int i = 0; i < names.length; i++)
        {
            mailConfs.add(new MailConfMO(this, mailConfsPrefs.node(names[i])));
        }
    }

    public List getMailConfs()
    {
        // Returns the list itself, not a copy, so callers see later creates and removes.
        return mailConfs;
    }

    public synchronized void createMailConf(String name, String description, String jndiName, String mailFrom, String mailUser, String mailHost)
        throws RemoteException, JMException, BackendStoreException, NamingException
    {
        // A name already present in the configuration is refused, so a duplicate create leaves the
        // existing node untouched.
        if (mailConfsPrefs.nodeExists(name))
        {
            throw new InstanceAlreadyExistsException("Mail configuration " + name + " already exists");
        }

        ObnefenPreferences node = mailConfsPrefs.node(name);
        node.put("name", name);
        if (description != null)
        {
            node.put("description", description);
        }
        node.put("jndiName", jndiName);
        node.put("mailFrom", mailFrom);
        node.put("mailUser", mailUser);
        node.put("mailHost", mailHost);

        MailConfMO mailConfMO = new MailConfMO(this, node);
        try
        {
            // bind is skipped while the kernlet is stopped, so a configuration created then is
            // bound at the next start.
            kernlet.bind(mailConfMO);
        }
        catch (NamingException e)
        {
            // A configuration that could not be bound is not kept, so the create can be retried.
            node.removeNode();
            throw e;
        }
        // Added to the list only after binding succeeded, so a failed create leaves neither a list
        // entry nor a node.
        mailConfs.add(mailConfMO);
        // When getMBeanServer gives null, registration is skipped. Otherwise the object name
        // reuses this object's name and J2EEServer key properties.
        if (getMBeanServer() != null)
        {
            mailConfMO.exportAndRegisterWithMBeanServer(getMBeanServer(), new ObjectName(
                    Util.createMailConfName(name, objectName.getKeyProperty("name"),
                            objectName.getKeyProperty("J2EEServer"), null)));
        }
        log.info("Created mail configuration " + name);
    }

    /**
     * Takes the configuration out of JNDI, the MBean server and the configuration.
     */
    synchronized void removeMailConf(MailConfMO mailConfMO)
        throws RemoteException, JMException, NamingException
    {
        // The JNDI name is read from the node, so the session is unbound before the node goes.
        kernlet.unbind(mailConfMO);
        try
        {
            mailConfMO.preferences.removeNode();
        }
        catch (BackendStoreException e)
        {
            log.error("Unable to remove the configuration of mail configuration " + mailConfMO.getName(), e);
            // If the node cannot be removed, the session is bound again so that JNDI still matches
            // the kept configuration, and the failure is thrown as a RemoteException.
            kernlet.bind(mailConfMO);
            throw new RemoteException("Unable to remove the configuration of mail configuration " + mailConfMO.getName(), e);
        }
        // List removal and MBean unregistration happen only after the node is gone.
        mailConfs.remove(mailConfMO);
        log.info("Removed mail configuration " + mailConfMO.getName());
        if (getMBeanServer() != null)
        {
            mailConfMO.unregister();
        }
    }

    public String[] getMailConfNames()
    {
        // Names come in list order: first the child nodes as configure read them, then
        // configurations in the order they were created.
        List names = new ArrayList();
        for (Iterator i = mailConfs.iterator(); i.hasNext();)
        {
            names.add(((MailConfMO)i.next()).getName());
        }
        return (String[])names.toArray(new String[names.size()]);
    }
}
