/*
 * Collects the permission statements of one policy context while it is open, then answers
 * permission checks through a ContextPolicy once committed. The constructor registers the instance
 * with ObnefenPolicyConfigurationFactory under its context id. commit moves the state to
 * IN_SERVICE and delete moves it to DELETED. Every add and remove method requires OPEN, and commit
 * fails after delete. ContextPolicy keeps no copies: it reads this object's collections under this
 * object's lock. Excluded permissions are handed out through getExcludedPolicy rather than
 * consulted by ContextPolicy.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.security.EASPrincipal;
import com.obnefen.eas.security.EASRealmRegistry;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

import sun.security.provider.PolicyParser.PrincipalEntry;

/**
 * The JACC policy statements of one policy context: permissions per role, unchecked and excluded
 * permissions. Once committed (in service) getPolicy answers for the context: an unchecked
 * permission is granted to all, a role's permission to the principals the role maps to
 * (JACCPolicyConfigurator.getRoleMap; a name matches the principal's name or a group of its
 * realm the principal is member of).
 */
public class ObnefenPolicyConfiguration implements PolicyConfiguration {

    /**
     * Life-cycle states. Nothing in the class sets the state back to OPEN once it has left it.
     */
    private static final int OPEN = 0;
    private static final int IN_SERVICE = 1;
    private static final int DELETED = 2;

    private String contextID;
    private int state = OPEN;
    /**
     * Maps a role name to its Permissions. role() creates each entry on first use.
     */
    private Map rolePermissions = new HashMap();
    private Permissions uncheckedPermissions = new Permissions();
    private Permissions excludedPermissions = new Permissions();
    /**
     * Built by refresh only while the context is in service, and dropped by delete.
     */
    private Policy policy;

    public ObnefenPolicyConfiguration(String contextID) {
        this.contextID = contextID;
        ObnefenPolicyConfigurationFactory.putPolicyConfigurationImpl(contextID, this);
    }

    public String getContextID() {
        return contextID;
    }

    /**
     * Gets the role's collection or creates it, so adding to an unknown role creates that role.
     */
    private Permissions role(String roleName) {
        Permissions perms = (Permissions) rolePermissions.get(roleName);
        if (perms == null) {
            perms = new Permissions();
            rolePermissions.put(roleName, perms);
        }
        return perms;
    }

    /**
     * Copies the permissions one by one into the target and leaves the source unchanged.
     */
    private static void addAll(Permissions to, PermissionCollection from) {
        for (Enumeration e = from.elements(); e.hasMoreElements();) {
            to.add((Permission) e.nextElement());
        }
    }

    private void checkOpen() throws PolicyContextException {
        if (state != OPEN) {
            throw new UnsupportedOperationException("Policy configuration " + contextID + " is not open");
        }
    }

    /**
     * Every mutator synchronizes on this object, which is the same lock ContextPolicy takes while
     * reading.
     */
    public synchronized void addToRole(String roleName, PermissionCollection permissions) throws PolicyContextException {
        checkOpen();
        addAll(role(roleName), permissions);
    }

    public synchronized void addToRole(String roleName, Permission permission) throws PolicyContextException {
        checkOpen();
        role(roleName).add(permission);
    }

    public synchronized void addToUncheckedPolicy(PermissionCollection permissions) throws PolicyContextException {
        checkOpen();
        addAll(uncheckedPermissions, permissions);
    }

    public synchronized void addToUncheckedPolicy(Permission permission) throws PolicyContextException {
        checkOpen();
        uncheckedPermissions.add(permission);
    }

    public synchronized void addToExcludedPolicy(PermissionCollection permissions) throws PolicyContextException {
        checkOpen();
        addAll(excludedPermissions, permissions);
    }

    public synchronized void addToExcludedPolicy(Permission permission) throws PolicyContextException {
        checkOpen();
        excludedPermissions.add(permission);
    }

    /**
     * Drops only the role's permissions. The role's principal entries in JACCPolicyConfigurator
     * are not touched.
     */
    public synchronized void removeRole(String roleName) throws PolicyContextException {
        checkOpen();
        rolePermissions.remove(roleName);
    }

    public synchronized void removeUncheckedPolicy() throws PolicyContextException {
        checkOpen();
        // Permissions has no clear method, so a new empty collection replaces the old one.
        uncheckedPermissions = new Permissions();
    }

    public synchronized void removeExcludedPolicy() throws PolicyContextException {
        checkOpen();
        excludedPermissions = new Permissions();
    }

    public void linkConfiguration(PolicyConfiguration link) throws PolicyContextException {
        checkOpen();
    }

    /**
     * Not guarded by checkOpen, so delete works in any state. It is final, and a later commit
     * throws.
     */
    public synchronized void delete() throws PolicyContextException {
        rolePermissions.clear();
        uncheckedPermissions = new Permissions();
        excludedPermissions = new Permissions();
        policy = null;
        state = DELETED;
    }

    /**
     * Allowed from OPEN or IN_SERVICE. Committing again rebuilds the policy.
     */
    public synchronized void commit() throws PolicyContextException {
        if (state == DELETED) {
            throw new UnsupportedOperationException("Policy configuration " + contextID + " is deleted");
        }
        state = IN_SERVICE;
        // force is true so that a policy built earlier is replaced.
        refresh(true);
    }

    public synchronized boolean inService() {
        return state == IN_SERVICE;
    }

    /**
     * Makes the context's policy anew from its statements when it is in service.
     */
    synchronized void refresh(boolean force) {
        // With force false, a policy is built only if none exists yet, so repeated calls keep the
        // same instance.
        if (state == IN_SERVICE && (force || policy == null)) {
            policy = new ContextPolicy();
        }
    }

    /**
     * The policy of the context, or null while it is not in service.
     */
    synchronized Policy getPolicy() {
        return state == IN_SERVICE ? policy : null;
    }

    synchronized Permissions getExcludedPolicy() {
        // Returns the live collection, not a copy.
        return state == IN_SERVICE ? excludedPermissions : null;
    }

    /**
     * True if a principal of the domain is one the role's entries name.
     */
    private boolean inRole(String roleName, Principal[] principals) {
        // A missing role map, a missing entry for the role, or null principals all make the role
        // match no one.
        Map roleMap = JACCPolicyConfigurator.getRoleMap(contextID, false);
        PrincipalEntry[] entries = roleMap == null ? null : (PrincipalEntry[]) roleMap.get(roleName);
        if (entries == null || principals == null) {
            return false;
        }
        // One matching pair of entry and principal is enough for the role to apply.
        for (int i = 0; i < entries.length; i++) {
            for (int p = 0; p < principals.length; p++) {
                if (matches(entries[i], principals[p])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(PrincipalEntry entry, Principal principal) {
        try {
            // The entry's class is loaded through the principal's own class loader, without being
            // initialized, so the instance test compares against the same class as the
            // principal's.
            Class cls = Class.forName(entry.getPrincipalClass(), false, principal.getClass().getClassLoader());
            if (!cls.isInstance(principal)) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            // An entry whose class cannot be loaded never matches.
            return false;
        }
        // Example: an entry naming "admin" matches a principal named "admin" at once. Otherwise,
        // an EASPrincipal of realm R matches if realm R reports it as a member of "admin".
        if (entry.getPrincipalName().equals(principal.getName())) {
            return true;
        }
        if (principal instanceof EASPrincipal) {
            SecurityService realm = EASRealmRegistry.getRealm(((EASPrincipal) principal).getRealmName());
            // A realm name that is not registered gives no match.
            return realm != null && realm.isMember(entry.getPrincipalName(), principal);
        }
        return false;
    }

    private class ContextPolicy extends Policy {

        /**
         * Without a domain no principals are known, so only the unchecked permissions are granted.
         */
        public PermissionCollection getPermissions(CodeSource codesource) {
            Permissions result = new Permissions();
            synchronized (ObnefenPolicyConfiguration.this) {
                addAll(result, uncheckedPermissions);
            }
            return result;
        }

        /**
         * Builds a new collection on each call from the unchecked permissions plus those of every
         * role the domain's principals are in.
         */
        public PermissionCollection getPermissions(ProtectionDomain domain) {
            Permissions result = new Permissions();
            synchronized (ObnefenPolicyConfiguration.this) {
                addAll(result, uncheckedPermissions);
                for (Iterator i = rolePermissions.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    if (inRole((String) e.getKey(), domain.getPrincipals())) {
                        addAll(result, (Permissions) e.getValue());
                    }
                }
            }
            return result;
        }

        /**
         * Unchecked permissions are tested first. For each role, implies runs before inRole, so
         * the role map is consulted only for roles that hold the permission.
         */
        public boolean implies(ProtectionDomain domain, Permission permission) {
            synchronized (ObnefenPolicyConfiguration.this) {
                if (uncheckedPermissions.implies(permission)) {
                    return true;
                }
                for (Iterator i = rolePermissions.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    if (((Permissions) e.getValue()).implies(permission) && inRole((String) e.getKey(), domain.getPrincipals())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Nothing to reload, because the policy reads the configuration's collections directly.
         */
        public void refresh() {
        }
    }
}
