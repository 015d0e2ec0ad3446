package com.obnefen.eas.security;

import com.obnefen.eas.api.security.auth.PrincipalComparator;
import com.obnefen.eas.api.service.SecurityService;

import javax.security.auth.Subject;

/**
 * A group of an EAS realm. It implies a subject holding a member of the group.
 */
public class DefaultEASGroupPrincipal extends DefaultEASPrincipal implements EASGroupPrincipal, PrincipalComparator {

    public DefaultEASGroupPrincipal(String name, String realmName) {
        super(name, realmName);
    }

    public boolean implies(Subject subject) {
        SecurityService realm = EASRealmRegistry.getRealm(realmName);
        return realm != null && realm.isMember(name, subject);
    }
}
