package com.obnefen.eas.mail;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.naming.NamingException;

/**
 * Management interface of the server's mail configurations (j2eeType=MailResource).
 */
public interface MailResourceMOMBean extends J2EEManagedObject
{
    /**
     * Adds a mail configuration to the server and to its configuration, and binds its session
     * under the JNDI name.
     */
    public void createMailConf(String name, String description, String jndiName, String mailFrom, String mailUser, String mailHost)
        throws RemoteException, JMException, BackendStoreException, NamingException;

    public String[] getMailConfNames();
}
