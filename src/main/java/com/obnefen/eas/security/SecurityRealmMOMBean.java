package com.obnefen.eas.security;

import com.obnefen.eas.api.management.model.J2EEManagedObject;

import java.rmi.RemoteException;
import java.util.Map;

import javax.management.JMException;

/**
 * Management interface of a security realm (j2eeType=SecurityRealm). Principals are passed by
 * name.
 */
public interface SecurityRealmMOMBean extends J2EEManagedObject {

    public String getName();

    public String getDescription();

    public void setDescription(String description);

    public String getRealmClass();

    public void setRealmClass(String realmClass);

    /**
     * Stores the realm's settings (its bean properties); reload applies them.
     */
    public void setExtraPrefs(Map prefs);

    public void reload() throws Exception;

    public void remove() throws RemoteException, JMException;

    public String createUser(String user, String password);

    public String createGroup(String group);

    public void addMember(String group, String user);

    public void removeMember(String group, String user);

    public void removePrincipal(String principal);

    public void setPassword(String user, String password);

    public String[] getUserPrincipals();

    public String[] getGroupPrincipals();

    /** The name of the user, or null if the realm has no such user. */
    public String getUserPrincipal(String user);

    /** The name of the group, or null if the realm has no such group. */
    public String getGroupPrincipal(String group);

    public String[] getMembers(String group);

    /** The groups the user is member of. */
    public String[] getGroups(String user);
}
