/*
 * Holds a user name and a realm name; principals are equal when class, name and realm match, and a
 * null realm equals only null.
 */
package com.obnefen.eas.security;

import java.io.Serializable;

/**
 * A user of an EAS realm, named by user name and realm name.
 */
public class DefaultEASPrincipal implements EASPrincipal, Serializable {

    protected String name;
    protected String realmName;

    public DefaultEASPrincipal(String name, String realmName) {
        this.name = name;
        this.realmName = realmName;
    }

    public String getName() {
        return name;
    }

    public String getRealmName() {
        return realmName;
    }

    public boolean equals(Object o) {
        // Comparing exact classes keeps a user from equalling the DefaultEASGroupPrincipal of the
        // same name and realm.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        DefaultEASPrincipal p = (DefaultEASPrincipal) o;
        return name.equals(p.name) && (realmName == null ? p.realmName == null : realmName.equals(p.realmName));
    }

    public int hashCode() {
        // Hashing only the name stays consistent with equals, because equal principals share a
        // name.
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
