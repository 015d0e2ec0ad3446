package com.obnefen.eas.security;

import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.service.SecurityService;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Category;

/**
 * The identity of the current thread. login checks a name and password against a realm,
 * delegate trusts a name a realm knows, doAs runs an action as a subject. An interceptor (CSIv2,
 * the EJB security facet) sets the subject a request was authenticated as with
 * setAuthenticatedSubject.
 */
public class SecurityContext {

    private static final Category log = Category.getInstance(SecurityContext.class);

    /** The realm used when a login names none. */
    public static final String DEFAULT_REALM = "default";

    /** The name of the principal of an anonymous login that gives none. */
    public static final String ANONYMOUS = "anonymous";

    /**
     * When true, doAs also binds the subject to the access control context (Subject.doAs), so
     * getSubject finds it there too.
     */
    public static boolean saveIdentityInAccessControlContext =
        Boolean.getBoolean("obnefen.security.saveIdentityInAccessControlContext");

    private static final ThreadLocal currentSubject = new ThreadLocal();
    private static final ThreadLocal authenticatedSubject = new ThreadLocal();

    /**
     * Authenticates name and password against the realm (the default realm when null). An
     * anonymous login checks nothing: the subject holds the name given, or "anonymous".
     */
    public static Subject login(String name, String realmName, String password, boolean anonymous)
        throws LoginException {
        if (realmName == null) {
            realmName = DEFAULT_REALM;
        }
        Subject subject = new Subject();
        if (anonymous) {
            subject.getPrincipals().add(new DefaultEASPrincipal(name == null ? ANONYMOUS : name, realmName));
            return subject;
        }
        SecurityService realm = EASRealmRegistry.getRealm(realmName);
        if (realm == null) {
            throw new LoginException("No such realm: " + realmName);
        }
        if (name == null || password == null) {
            throw new FailedLoginException("No user name or password");
        }
        Principal principal = realm.authenticate(name, password);
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(new EASPasswordCredential(password));
        return subject;
    }

    /**
     * A subject for a user the realm knows, without a password; null if the realm has no such
     * user.
     */
    public static Subject delegate(String userName, SecurityService realm) {
        if (realm == null || userName == null) {
            return null;
        }
        Principal principal = realm.getUserPrincipal(userName);
        if (principal == null) {
            return null;
        }
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        return subject;
    }

    public static Subject delegate(String userName, String realmName) {
        return delegate(userName, EASRealmRegistry.getRealm(realmName == null ? DEFAULT_REALM : realmName));
    }

    /**
     * Runs the action with subject as the current subject; the previous one is restored after.
     * An exception of the action comes as a PrivilegedActionException, as with Subject.doAs.
     */
    public static Object doAs(final Subject subject, final PrivilegedExceptionAction action)
        throws PrivilegedActionException {
        Object previous = currentSubject.get();
        currentSubject.set(subject);
        try {
            if (saveIdentityInAccessControlContext && subject != null) {
                return Subject.doAs(subject, action);
            }
            try {
                return action.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new PrivilegedActionException(e);
            }
        } finally {
            currentSubject.set(previous);
        }
    }

    /**
     * Runs an action that throws no checked exception with subject as the current subject.
     */
    public static Object doAs(final Subject subject, final PrivilegedAction action) {
        Object previous = currentSubject.get();
        currentSubject.set(subject);
        try {
            if (saveIdentityInAccessControlContext && subject != null) {
                return Subject.doAs(subject, action);
            }
            return action.run();
        } finally {
            currentSubject.set(previous);
        }
    }

    /**
     * The subject of the innermost doAs; else the authenticated subject; else the subject of the
     * access control context.
     */
    public static Subject getSubject() {
        Subject subject = (Subject) currentSubject.get();
        if (subject == null) {
            subject = (Subject) authenticatedSubject.get();
        }
        if (subject == null) {
            subject = Subject.getSubject(AccessController.getContext());
        }
        return subject;
    }

    public static void setAuthenticatedSubject(Subject subject) {
        authenticatedSubject.set(subject);
    }

    public static Subject getAuthenticatedSubject() {
        return (Subject) authenticatedSubject.get();
    }

    /**
     * The identity of the current subject, for passing on (CSIv2); null without a subject.
     */
    public static AuthenticationInfo getAuthenticationInfo() {
        Subject subject = getSubject();
        if (subject == null) {
            return null;
        }
        String name = null;
        String realm = null;
        X500Principal x500 = null;
        for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();) {
            Principal p = (Principal) i.next();
            if (p instanceof EASGroupPrincipal) {
                continue;
            }
            if (p instanceof X500Principal) {
                x500 = (X500Principal) p;
            } else if (name == null) {
                name = p.getName();
                if (p instanceof EASPrincipal) {
                    realm = ((EASPrincipal) p).getRealmName();
                }
            }
        }
        String password = null;
        Set creds = subject.getPrivateCredentials(EASPasswordCredential.class);
        if (!creds.isEmpty()) {
            password = ((EASPasswordCredential) creds.iterator().next()).getPassword();
        }
        boolean anonymous = (name == null || password == null) && x500 == null;
        return new AuthenticationInfo(name, password, realm, x500, anonymous);
    }

    /**
     * True if a principal of the subject is one the role maps to (a user by name, or a group of
     * the realm the subject's user is member of). A role that maps no principals is matched by
     * the group or user of the role's own name.
     */
    public static boolean isSubjectInRole(SecurityService realm, Subject subject, SecurityRole role) {
        if (subject == null || role == null) {
            return false;
        }
        String[] names = role.getPrincipalNames();
        if (names == null || names.length == 0) {
            names = new String[] { role.getName() };
        }
        for (int n = 0; n < names.length; n++) {
            for (Iterator i = subject.getPrincipals().iterator(); i.hasNext();) {
                if (names[n].equals(((Principal) i.next()).getName())) {
                    return true;
                }
            }
            if (realm != null && realm.isMember(names[n], subject)) {
                return true;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("subject " + subject.getPrincipals() + " is not in role " + role.getName());
        }
        return false;
    }
}
