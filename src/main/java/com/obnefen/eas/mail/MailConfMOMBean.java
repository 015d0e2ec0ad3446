package com.obnefen.eas.mail;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.naming.NamingException;

/**
 * Management interface of one mail configuration (j2eeType=MailConf).
 */
public interface MailConfMOMBean extends J2EEManagedObject
{
    public String getName();

    public String getDescription();

    public void setDescription(String description);

    public String getJndiName();

    public void setJndiName(String jndiName) throws NamingException;

    public String getMailFrom();

    public void setMailFrom(String mailFrom) throws NamingException;

    public String getMailUser();

    public void setMailUser(String mailUser);

    public String getMailHost();

    public void setMailHost(String mailHost) throws NamingException;

    /**
     * Unbinds the session and removes the configuration from the server and its configuration.
     */
    public void remove() throws RemoteException, JMException, NamingException;
}
