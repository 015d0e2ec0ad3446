/*
 * Keeps role lists for each destination and action, and decides whether a Subject may perform that
 * action on that destination. addSecurityConstraint builds a two-level map from destination to
 * action name to a list of role Principals, resolved through a SecurityRealm. validate later looks
 * up the same pair. It returns normally when access is allowed and throws JMSSecurityException
 * otherwise. A destination, or an action, with no entry is unrestricted.
 */
package com.obnefen.eas.jms;

import com.obnefen.eas.api.metamodel.SecurityRealm;
import com.obnefen.eas.api.security.auth.PrincipalComparator;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSSecurityException;
import javax.security.auth.Subject;

import org.apache.log4j.Category;

class JMSSecurityManager {
    static Category log = Category.getInstance(JMSSecurityManager.class);

    JMSSecurityManager(JMSProviderImpl provider) {
        this.provider = provider;
    }

    JMSProviderImpl provider;
    /**
     * Maps each destination to a Map from action string to the list of role Principals allowed
     * that action; lookups rely on DestinationImpl's equals and hashCode.
     */
    Map authorization = new HashMap();

    void addSecurityConstraint(DestinationImpl dest,
            String action,
            SecurityRealm realm,
            List roles) {

        Map actionMap = (Map) authorization.get(dest);
        if (actionMap == null) {
            actionMap = new HashMap();
            authorization.put(dest, actionMap);
        }

        List roleList = (List) actionMap.get(action);
        if (roleList == null) {
            roleList = new ArrayList();
            actionMap.put(action, roleList);
        }

        // Roles accumulate: calling again for the same destination and action appends to the
        // existing list without checking what is already there. Each role name is resolved to a
        // Principal through the realm now, not at validation time.
        for (int i = 0; i < roles.size(); i++) {
            String roleName = (String) roles.get(i);
            Principal p = realm.getPrincipal(roleName);
            roleList.add(p);
        }
    }

    void validate(DestinationImpl dest,
            String action,
            Subject subject) throws javax.jms.JMSSecurityException {
        Map actionMap = (Map) authorization.get(dest);

        if (actionMap == null) {
            // no restrictions.  everyone is allowed
            return;
        }

        ArrayList roleList = (ArrayList) actionMap.get(action);
        if (roleList == null) {
            // no restrictions.  everyone is allowed
            return;
        }


        // Restrictions exist at this point, so a null subject falls through to the
        // anonymous-subject exception below, while a non-null subject passes as soon as any listed
        // role matches.
        if (subject != null) {

            // Yes, there are restrictions...
            for (int i = 0; i < roleList.size(); i++) {
                Principal rolePrincipal = (Principal) roleList.get(i);
                // Plain role principals match by equals against each of the subject's principals,
                // whereas PrincipalComparator roles decide for themselves through
                // implies(subject).
                if (!(rolePrincipal instanceof PrincipalComparator)) {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer().append("Role ").append(rolePrincipal).
                            append(" is not a PrincipalComparator").toString());

                    Set principalSet = subject.getPrincipals();
                    // The principal set is copied into an array sized from the set, and the inner
                    // loop walks that array.
                    Principal principals[] = new Principal[principalSet.size()];
                    subject.getPrincipals().toArray(principals);

                    for (int j = 0; j < principals.length; j++) {
                        if (log.isDebugEnabled())
                            log.debug(new StringBuffer().append("Comparing ").append(rolePrincipal)
                                .append(" to ").append(principals[j]).toString());

                        if (rolePrincipal.equals(principals[j])) {
                            if (log.isDebugEnabled())
                                log.debug(new StringBuffer().append("role ").append(rolePrincipal).
                                    append(" is in subjects principal set").toString());
                            return;
                        }
                    }

                } else {
                    if (log.isDebugEnabled())
                        log.debug(new StringBuffer().append("Checking if role principal ").append(rolePrincipal).
                            append(" implies ").append(subject).toString());

                    if (((PrincipalComparator) rolePrincipal).implies(subject)) {
                        if (log.isDebugEnabled())
                            log.debug(new StringBuffer().append("isUserInRole: ").append(rolePrincipal).
                                append(" implies subject").toString());
                        return;
                    }
                }
            }

            // Reached when the subject is non-null and no role matched, which includes an action
            // whose role list exists but is empty, so such a list denies every subject.
            throw new JMSSecurityException(new StringBuffer().append("subject ").append(subject).
                append(" cannot ").append(action).append(" on ").append(dest.getName()).toString());
        }
        // Reached only with a null subject on a destination and action that have a role list.
        throw new JMSSecurityException(new StringBuffer().append("anonymous subject cannot ").
            append(action).append(" on ").append(dest.getName()).toString());
    }
}
