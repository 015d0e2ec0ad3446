/*
 * A process-wide, synchronized map from realm name to SecurityService; registering a realm
 * replaces any earlier one of the same name.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.service.SecurityService;

import java.util.HashMap;
import java.util.Map;

/**
 * The realms of the server by name. SecurityRealmMO registers each realm it loads.
 */
public class EASRealmRegistry {

    private static Map realms = new HashMap();

    public static synchronized SecurityService getRealm(String name) {
        return (SecurityService) realms.get(name);
    }

    public static synchronized void register(SecurityService realm) {
        realms.put(realm.getName(), realm);
    }

    public static synchronized void unregister(String name) {
        realms.remove(name);
    }

    public static synchronized String[] getRealmNames() {
        // Returns a copy of the names, so callers can walk it while realms are registered or
        // removed.
        return (String[]) realms.keySet().toArray(new String[0]);
    }
}
