/*
 * Manages one security realm as an MBean. It holds the realm's name, description, class and
 * preferences node, builds the realm instance from them and forwards user and group administration
 * to it by name. The constructor writes any given description and class into the node, while
 * configure reads them back from a node. loadAndRegister needs realmClass and preferences to be
 * set, and every administration method needs a prior successful load, since each calls realm
 * directly. reload and remove keep EASRealmRegistry in step with the instance held in realm.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.management.servermodel.J2EEResourceImpl;
import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.util.prefs.ObnefenPreferences;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Managed object of one realm of the Security kernlet (node realms/&lt;name&gt;: realmClass,
 * description, and the realm's own settings, which are set through its bean setters, e.g.
 * providerURL -> setProviderURL). loadAndRegister makes the realm and enters it in
 * EASRealmRegistry.
 */
public class SecurityRealmMO extends J2EEResourceImpl implements SecurityRealmMOMBean {

    private static final Category log = Category.getInstance(SecurityRealmMO.class);

    private static final String REALM_CLASS = "realmClass";
    private static final String DESCRIPTION = "description";

    private transient SecurityModule securityModule;
    protected ObnefenPreferences preferences;
    protected String name;
    protected String description;
    protected String realmClass;
    /**
     * Null until loadAndRegister succeeds and again after remove; the administration methods
     * dereference it without a check.
     */
    protected transient SecurityService realm;

    /**
     * Without an MBean server the object is exported but not registered;
     * registerWithMBeanServer registers it later.
     */
    public SecurityRealmMO(MBeanServer mbeanServer, ObjectName objectName, String description, String realmClass,
                           ObnefenPreferences preferences, SecurityModule securityModule)
        throws NotCompliantMBeanException, InstanceAlreadyExistsException, MBeanRegistrationException, RemoteException {
        super();
        this.objectName = objectName;
        this.securityModule = securityModule;
        this.description = description;
        this.realmClass = realmClass;
        // The name comes from the object name's name key when one is given, otherwise from the
        // preferences node's name.
        if (objectName != null) {
            this.name = objectName.getKeyProperty("name");
        }
        if (preferences != null) {
            this.preferences = preferences;
            if (name == null) {
                name = preferences.name();
            }
            // Non-null arguments are written through to the node, so a newly created realm
            // persists its class and description.
            if (description != null) {
                preferences.put(DESCRIPTION, description);
            }
            if (realmClass != null) {
                preferences.put(REALM_CLASS, realmClass);
            }
        }
        // Called even when the server is null; in that case the object is only exported.
        exportAndRegisterWithMBeanServer(mbeanServer, objectName);
    }

    /**
     * Overrides whatever the constructor set: the name becomes the node's name, and a missing key
     * makes its field null.
     */
    public void configure(ObnefenPreferences preferences) {
        this.preferences = preferences;
        name = preferences.name();
        description = preferences.get(DESCRIPTION, null);
        realmClass = preferences.get(REALM_CLASS, null);
    }

    /**
     * Makes the realm from its class and settings and registers it under its name.
     */
    public void loadAndRegister() throws Exception {
        // The thread's context loader is tried first, falling back to this class's own loader when
        // the thread has none.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = getClass().getClassLoader();
        }
        // Throws if realmClass is null or unknown; newInstance needs an accessible no-arg
        // constructor, and the cast fails if the class is not a SecurityService.
        Class cls = Class.forName(realmClass, true, cl);
        SecurityService newRealm = (SecurityService) cls.newInstance();
        String[] keys = preferences.keys();
        for (int i = 0; i < keys.length; i++) {
            // Every other key is treated as a bean setting, e.g. key providerURL with value x
            // calls setProviderURL("x").
            if (!REALM_CLASS.equals(keys[i]) && !DESCRIPTION.equals(keys[i])) {
                setProperty(newRealm, keys[i], preferences.get(keys[i], null));
            }
        }
        // The name is set last, so a name key in the node is overridden by the node's own name.
        setProperty(newRealm, "name", name);
        // The field is assigned only after every setter has succeeded, so a failed load leaves the
        // previous instance in realm.
        realm = newRealm;
        EASRealmRegistry.register(realm);
        if (log.isDebugEnabled()) {
            log.debug("Loaded realm " + name + " (" + realmClass + ")");
        }
    }

    private static void setProperty(Object bean, String key, String value) {
        // Builds the setter name by upper-casing the key's first letter, e.g. providerURL becomes
        // setProviderURL; an empty key makes charAt throw.
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        try {
            // Only a public setter taking one String matches. A missing setter is just a warning,
            // so unknown keys don't stop the load, but a setter that throws aborts it.
            Method m = bean.getClass().getMethod(setter, new Class[] { String.class });
            m.invoke(bean, new Object[] { value });
        } catch (NoSuchMethodException e) {
            log.warn("Realm " + bean.getClass().getName() + " has no setting " + key);
        } catch (Exception e) {
            throw new RuntimeException("Unable to set " + key + " of realm " + bean.getClass().getName(), e);
        }
    }

    public SecurityService getRealm() {
        return realm;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        // Needs a preferences node; the realm instance is untouched until reload.
        preferences.put(DESCRIPTION, description);
    }

    public String getRealmClass() {
        return realmClass;
    }

    public void setRealmClass(String realmClass) {
        this.realmClass = realmClass;
        preferences.put(REALM_CLASS, realmClass);
    }

    /**
     * Each entry is stored as a string preference, and keys and values that are not Strings fail
     * the casts. Nothing reaches the realm until reload.
     */
    public void setExtraPrefs(Map prefs) {
        for (Iterator i = prefs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            preferences.put((String) e.getKey(), (String) e.getValue());
        }
    }

    public void reload() throws Exception {
        // Unregisters first, so if loading fails the name stays unregistered while realm still
        // holds the old instance.
        EASRealmRegistry.unregister(name);
        loadAndRegister();
    }

    public void remove() throws RemoteException, JMException {
        try {
            // The configuration is removed first; if that fails, the realm stays registered and
            // the MBean stays in place.
            preferences.removeNode();
        } catch (Exception e) {
            log.error("Unable to remove the configuration of realm " + name, e);
            throw new RemoteException("Unable to remove the configuration of realm " + name, e);
        }
        EASRealmRegistry.unregister(name);
        realm = null;
        // Only an object created with an MBean server is unregistered from one.
        if (getMBeanServer() != null) {
            unregister();
        }
    }

    public String createUser(String user, String password) {
        return realm.createUser(user, password).getName();
    }

    public String createGroup(String group) {
        return realm.createGroup(group).getName();
    }

    public void addMember(String group, String user) {
        realm.addMember(group, principal(user));
    }

    public void removeMember(String group, String user) {
        realm.removeMember(group, principal(user));
    }

    /**
     * Users are looked up before groups, so a name used by both removes the user.
     */
    public void removePrincipal(String principal) {
        Principal p = realm.getUserPrincipal(principal);
        if (p == null) {
            p = realm.getGroupPrincipal(principal);
        }
        if (p == null) {
            throw new IllegalArgumentException("No such user or group: " + principal);
        }
        realm.removePrincipal(p);
    }

    public void setPassword(String user, String password) {
        realm.setPassword(principal(user), password);
    }

    public String[] getUserPrincipals() {
        return names(realm.getUserPrincipals());
    }

    public String[] getGroupPrincipals() {
        return names(realm.getGroupPrincipals());
    }

    public String getUserPrincipal(String user) {
        Principal p = realm.getUserPrincipal(user);
        return p == null ? null : p.getName();
    }

    public String getGroupPrincipal(String group) {
        Principal p = realm.getGroupPrincipal(group);
        return p == null ? null : p.getName();
    }

    public String[] getMembers(String group) {
        return names(realm.getMembers(group));
    }

    public String[] getGroups(String user) {
        return names(realm.getGroups(principal(user)));
    }

    /**
     * Resolves a user name to the realm's principal, so methods taking a user or member reject
     * group names and unknown names with IllegalArgumentException.
     */
    private Principal principal(String user) {
        Principal p = realm.getUserPrincipal(user);
        if (p == null) {
            throw new IllegalArgumentException("No such user: " + user);
        }
        return p;
    }

    /**
     * Maps each principal to its name, keeping the realm's order.
     */
    private static String[] names(Principal[] principals) {
        String[] names = new String[principals.length];
        for (int i = 0; i < principals.length; i++) {
            names[i] = principals[i].getName();
        }
        return names;
    }
}
