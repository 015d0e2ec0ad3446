package com.obnefen.eas.mail;

import com.obnefen.eas.api.management.servermodel.AbstractJ2EEManagedObject;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.rmi.RemoteException;

import javax.management.JMException;
import javax.naming.NamingException;

/**
 * Managed object of one mail configuration. Its settings are kept in its node below the Mail
 * kernlet's "mailconfs" node: name, description, jndiName, mailFrom, mailUser and mailHost. The
 * session is bound under the JNDI name while the kernlet runs; a change of name, sender or host
 * binds it anew.
 */
public class MailConfMO
    extends AbstractJ2EEManagedObject
    implements MailConfMOMBean
{
    protected MailResourceMO resourceMO;
    protected ObnefenPreferences preferences;
    protected String name;

    public MailConfMO(MailResourceMO resourceMO, ObnefenPreferences preferences)
        throws RemoteException
    {
        super();
        this.resourceMO = resourceMO;
        this.preferences = preferences;
        this.name = preferences.get("name", preferences.name());
    }

    public JavaMailSessionConfig getSessionConfig()
    {
        return new JavaMailSessionConfig(name, getMailFrom(), getMailHost());
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return preferences.get("description", "");
    }

    public void setDescription(String description)
    {
        preferences.put("description", description);
    }

    public String getJndiName()
    {
        return preferences.get("jndiName", null);
    }

    public void setJndiName(String jndiName) throws NamingException
    {
        resourceMO.kernlet.unbind(this);
        preferences.put("jndiName", jndiName);
        resourceMO.kernlet.bind(this);
    }

    public String getMailFrom()
    {
        return preferences.get("mailFrom", null);
    }

    public void setMailFrom(String mailFrom) throws NamingException
    {
        preferences.put("mailFrom", mailFrom);
        resourceMO.kernlet.bind(this);
    }

    public String getMailUser()
    {
        return preferences.get("mailUser", null);
    }

    public void setMailUser(String mailUser)
    {
        preferences.put("mailUser", mailUser);
    }

    public String getMailHost()
    {
        return preferences.get("mailHost", null);
    }

    public void setMailHost(String mailHost) throws NamingException
    {
        preferences.put("mailHost", mailHost);
        resourceMO.kernlet.bind(this);
    }

    public void remove() throws RemoteException, JMException, NamingException
    {
        resourceMO.removeMailConf(this);
    }
}
