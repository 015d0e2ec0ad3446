/*
 * Keeps a security realm in two sorted maps, one from users to password hashes and one from groups
 * to sets of member names. It serves as a SecurityService and as its own bean context service
 * provider. Every public query and change except isMember(String, Subject) is synchronized on the
 * realm, and that method reaches the maps only through the synchronized isMember. Each change
 * calls the changed hook after it, so a subclass can persist the maps. Returned principals are new
 * DefaultEASPrincipal or DefaultEASGroupPrincipal objects built from map keys and stamped with
 * this realm's name.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.util.EASLoginUtil;

import java.beans.beancontext.BeanContextServices;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * A realm held in memory: users with the MD5 hash of "user:realm:password" (as EASLoginUtil
 * makes it), and groups of users. A password given as EASLoginUtil.HASHED_PASSWORD_PREFIX +
 * hash (a stored "auth login") is compared as a hash.
 */
public class MemoryBasedEASRealm implements SecurityService {

    /**
     * The realm name is an input to every hash computed here and is stamped on every principal
     * returned.
     */
    protected String name;
    /** user name -> password hash ("" when no password is set) */
    protected Map users = new TreeMap();
    /** group name -> Set of member names */
    protected Map groups = new TreeMap();

    public MemoryBasedEASRealm() {
    }

    public MemoryBasedEASRealm(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Called after every change; FileBasedEASRealm writes its file here.
     */
    protected void changed() {
    }

    /**
     * An unknown user, a user whose hash is empty (created without a password) and a null password
     * all fail with the same message.
     */
    public synchronized Principal authenticate(String userName, String password) throws LoginException {
        String hash = (String) users.get(userName);
        if (hash == null || hash.length() == 0 || password == null) {
            throw new FailedLoginException("Login failed for user " + userName);
        }
        String given;
        // A password carrying the prefix is taken as the hash itself; any other is hashed with
        // this realm's name and the user name, and the comparison ignores letter case.
        if (password.startsWith(EASLoginUtil.HASHED_PASSWORD_PREFIX)) {
            given = password.substring(EASLoginUtil.HASHED_PASSWORD_PREFIX.length());
        } else {
            given = EASLoginUtil.hashPassword(name, userName, password);
        }
        if (!hash.equalsIgnoreCase(given)) {
            throw new FailedLoginException("Login failed for user " + userName);
        }
        return new DefaultEASPrincipal(userName, name);
    }

    public synchronized Principal createUser(String userName, String password) {
        // put replaces an existing entry, so calling this for a known user resets its password and
        // keeps its group memberships.
        users.put(userName, password == null ? "" : EASLoginUtil.hashPassword(name, userName, password));
        changed();
        return new DefaultEASPrincipal(userName, name);
    }

    public synchronized Principal createGroup(String groupName) {
        // An existing group keeps its members and skips changed, yet a principal is still
        // returned.
        if (!groups.containsKey(groupName)) {
            groups.put(groupName, new TreeSet());
            changed();
        }
        return new DefaultEASGroupPrincipal(groupName, name);
    }

    public synchronized void addMember(String groupName, Principal user) {
        Set members = (Set) groups.get(groupName);
        if (members == null) {
            throw new IllegalArgumentException("No such group: " + groupName);
        }
        // Both the group and the user must exist; adding a name that is already a member still
        // calls changed.
        if (!users.containsKey(user.getName())) {
            throw new IllegalArgumentException("No such user: " + user.getName());
        }
        members.add(user.getName());
        changed();
    }

    public synchronized void removeMember(String groupName, Principal user) {
        Set members = (Set) groups.get(groupName);
        // changed runs only when a name was actually removed.
        if (members != null && members.remove(user.getName())) {
            changed();
        }
    }

    /**
     * Removes a user (and its memberships) or a group.
     */
    public synchronized void removePrincipal(Principal principal) {
        String principalName = principal.getName();
        // Anything that is not an EASGroupPrincipal counts as a user; removing a user also strips
        // its name from every group, while removing a group leaves the users alone. changed runs
        // even when nothing matched.
        if (!(principal instanceof EASGroupPrincipal)) {
            users.remove(principalName);
            for (Iterator i = groups.values().iterator(); i.hasNext();) {
                ((Set) i.next()).remove(principalName);
            }
        } else {
            groups.remove(principalName);
        }
        changed();
    }

    public synchronized void setPassword(Principal user, String password) {
        if (user == null || !users.containsKey(user.getName())) {
            throw new IllegalArgumentException("No such user: " + (user == null ? null : user.getName()));
        }
        users.put(user.getName(), EASLoginUtil.hashPassword(name, user.getName(), password));
        changed();
    }

    /**
     * Gives "" for a user without a password and null for an unknown user.
     */
    public synchronized String getHash(String userName) {
        return (String) users.get(userName);
    }

    public synchronized Principal getUserPrincipal(String userName) {
        return users.containsKey(userName) ? new DefaultEASPrincipal(userName, name) : null;
    }

    public synchronized Principal getGroupPrincipal(String groupName) {
        return groups.containsKey(groupName) ? new DefaultEASGroupPrincipal(groupName, name) : null;
    }

    public synchronized Principal[] getUserPrincipals() {
        List result = new ArrayList();
        for (Iterator i = users.keySet().iterator(); i.hasNext();) {
            result.add(new DefaultEASPrincipal((String) i.next(), name));
        }
        return (Principal[]) result.toArray(new Principal[result.size()]);
    }

    public synchronized Principal[] getGroupPrincipals() {
        List result = new ArrayList();
        for (Iterator i = groups.keySet().iterator(); i.hasNext();) {
            result.add(new DefaultEASGroupPrincipal((String) i.next(), name));
        }
        return (Principal[]) result.toArray(new Principal[result.size()]);
    }

    /**
     * Scans every group and matches by name alone, whatever realm the given principal names.
     */
    public synchronized Principal[] getGroups(Principal user) {
        List result = new ArrayList();
        for (Iterator i = groups.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Set) e.getValue()).contains(user.getName())) {
                result.add(new DefaultEASGroupPrincipal((String) e.getKey(), name));
            }
        }
        return (Principal[]) result.toArray(new Principal[result.size()]);
    }

    public synchronized Principal[] getMembers(String groupName) {
        Set members = (Set) groups.get(groupName);
        if (members == null) {
            // An unknown group gives an empty array, not an exception.
            return new Principal[0];
        }
        List result = new ArrayList();
        for (Iterator i = members.iterator(); i.hasNext();) {
            result.add(new DefaultEASPrincipal((String) i.next(), name));
        }
        return (Principal[]) result.toArray(new Principal[result.size()]);
    }

    public synchronized boolean isMember(String groupName, Principal user) {
        Set members = (Set) groups.get(groupName);
        return members != null && user != null && members.contains(user.getName());
    }

    /**
     * True if a user principal of this realm in the subject is member of the group.
     */
    public boolean isMember(String groupName, Subject subject) {
        // Group principals and principals of other realms are skipped, so a subject that holds
        // only the group's own principal is not a member.
        for (Iterator i = subject.getPrincipals(EASPrincipal.class).iterator(); i.hasNext();) {
            EASPrincipal p = (EASPrincipal) i.next();
            if (!(p instanceof EASGroupPrincipal) && name.equals(p.getRealmName()) && isMember(groupName, p)) {
                return true;
            }
        }
        return false;
    }

    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) {
        // The realm offers one selector, its name, and hands itself out for any selector.
        return Collections.singletonList(name).iterator();
    }

    public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
        return this;
    }

    public void releaseService(BeanContextServices bcs, Object requestor, Object service) {
    }
}
