/*
 * Implements the two-phase JAAS login module protocol. login asks the callback handler for name
 * and password, authenticates through SecurityContext.login against the configured realm, and
 * keeps the first principal of the returned subject along with the password. commit adds that
 * principal and an EASPasswordCredential to the caller's subject. abort and logout remove what
 * commit added and clear the held state.
 */
package com.obnefen.eas.security.auth.module;

import com.obnefen.eas.security.EASPasswordCredential;
import com.obnefen.eas.security.SecurityContext;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The server's login module (JAAS entry "EASSERVER"): checks name and password against a realm
 * of the server (option "realm", else the default realm) and adds the realm's principal and an
 * EASPasswordCredential to the subject.
 * <pre>
 * EASSERVER {
 *     com.obnefen.eas.security.auth.module.KernelEASLoginModule required realm="default";
 * };
 * </pre>
 */
public class KernelEASLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler callbackHandler;
    private String realmName;
    private Principal principal;
    private String password;
    private EASPasswordCredential credential;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // Null when the option is absent; it is passed to SecurityContext.login as given.
        this.realmName = (String) options.get("realm");
    }

    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler available");
        }
        NameCallback nc = new NameCallback("EAS username: ");
        PasswordCallback pc = new PasswordCallback("EAS password: ", false);
        try {
            callbackHandler.handle(new Callback[] { nc, pc });
        } catch (Exception ex) {
            LoginException le = new LoginException("Error: " + ex);
            le.initCause(ex);
            throw le;
        }
        // The password is copied to a String before the callback's char array is cleared, because
        // commit still needs it for the credential.
        password = pc.getPassword() == null ? null : new String(pc.getPassword());
        pc.clearPassword();
        // The subject returned here is used only for its first principal; it is not merged into
        // the caller's subject.
        Subject authenticated = SecurityContext.login(nc.getName(), realmName, password, false);
        principal = authenticated.getPrincipals().iterator().next();
        return true;
    }

    public boolean commit() throws LoginException {
        // principal is set only by a login that ran to its end, so false here means this module
        // took no part.
        if (principal == null) {
            return false;
        }
        subject.getPrincipals().add(principal);
        credential = new EASPasswordCredential(password);
        subject.getPrivateCredentials().add(credential);
        // The password is dropped once it is wrapped in the credential.
        password = null;
        return true;
    }

    public boolean abort() throws LoginException {
        if (principal == null) {
            return false;
        }
        // After a successful login, abort reuses logout to remove anything commit added and to
        // clear the held state.
        logout();
        return true;
    }

    public boolean logout() throws LoginException {
        // Removes only the objects this module added, identified by the stored references.
        if (principal != null) {
            subject.getPrincipals().remove(principal);
        }
        if (credential != null) {
            subject.getPrivateCredentials().remove(credential);
        }
        principal = null;
        credential = null;
        password = null;
        return true;
    }
}
