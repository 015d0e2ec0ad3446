package com.obnefen.eas.security.auth.module;

import com.obnefen.eas.api.service.AuthenticationService;
import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.security.EASHashedPasswordCredential;
import com.obnefen.eas.security.EASPasswordCredential;
import com.obnefen.eas.security.EASPrincipal;
import com.obnefen.eas.util.Util;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Category;

/**
 * KernelEASRemoteLoginModule creates an EASPrincipal upon successful
 * login using a remote authentication service. Example configuration:
 * {@code
 * <application-policy name = "example-eas">
 * <authentication>
 * <login-module code = "com.obnefen.eas.security.auth.module.KernelEASRemoteLoginModule"
 * flag = "required">
 * <module-option name = "auth_service">obnefen.security.AuthenticationService</module-option>;
 * <module-option name = "debug">false|true</module-option>
 * <module-option name = "realm">EXAMPLE</module-option>
 * </login-module>
 * </authentication>
 * </application-policy>
 * }
 */
public class KernelEASRemoteLoginModule implements LoginModule {

    private static final Category log = Category.getInstance(KernelEASRemoteLoginModule.class);

    // Initial state
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;

    // Configurable options
    private boolean debug = false;

    /**
     * login sets succeeded and commit sets commitSucceeded; abort uses both to choose between
     * clearing state and a full logout.
     */
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    /**
     * Per-attempt state; clearState nulls username, password and userPrincipal after commit or
     * abort.
     */
    private String username;
    private String password;
    private String hashedPassword;
    private Principal userPrincipal;

    //overwritable from the options
    private String realmName;

    private String authServiceJndiName;

    private AuthenticationService authService;


    /**
     * <p>
     * Initalizes this <code>LoginModule</code>.
     *
     * @param subject       the <code>Subject</code> to be authenticated.
     * @param callbackHandler   a <code>CallbackHandler</code> for communicating with the end user (prompting for usernames and passwords, for example).
     * @param options		a <code>Map</code> of options if defined for this login module in configuration file
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {

        // save the initial state
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // initialize any configured options
        debug = "true".equalsIgnoreCase((String) options.get("debug"));
        // The realm option may be absent; null is then passed to authenticate and to
        // DefaultEASPrincipal.
        realmName = (String) options.get("realm");

        // Defaults to "obnefen.security.AuthenticationService" when no auth_service option is
        // configured.
        authServiceJndiName = (String) options.get("auth_service");
        authServiceJndiName = (authServiceJndiName == null) ? "obnefen.security.AuthenticationService"
                : authServiceJndiName;
        try {
            // Builds an InitialContext with the EAS context factory and the provider URL from Util
            // before creating the proxy; the context object itself is not kept.
            Properties jndiProps = new Properties();
            jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.obnefen.eas.naming.DefaultInitialContextFactory");
            jndiProps.put(Context.PROVIDER_URL, Util.getNamingServiceProviderURL());
            new InitialContext(jndiProps);
            authService = new AuthenticationServiceProxy(authServiceJndiName);
        } catch (Exception ex) {
            /* This is going to cause all further invocations to login and commit
             to fail. Seems a bit rude. Kind of wants to throw a LoginException or
             something. But not in the officially decreed JAAS API.
             */
            throw new IllegalArgumentException("Initialization error: " + ex);
        }
        if (log.isDebugEnabled()) {
            log.debug("Using eas realm: " + realmName);
        }
    }

    /**
     * <p>
     * Method to authenticate a<code>Subject</code> (phase 1).
     *
     * <p>
     * The implementation of this method authenticates a
     * <code>Subject</code> by prompting the user for a username and password
     * and checking them with the remote authentication service.
     *
     * @throws LoginException if this <code>LoginModule</code> is unable to perform the authentication
     * @return a simple <code>true</code> value
     */
    public boolean login() throws LoginException {

        // prompt for a user name and password
        if (callbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler "
                    + "available to garner authentication "
                    + "information from the user");
        }

        // Order matters: index 0 must stay the NameCallback and index 1 the PasswordCallback,
        // because the casts below read them by position.
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("EAS username: ");
        callbacks[1] = new PasswordCallback("EAS password: ", false /* no echo */);

        try {
            callbackHandler.handle(callbacks);
            // The name may be null if the handler did not set it; it is passed on unchanged.
            username = ((NameCallback) callbacks[0]).getName();
            char[] tmpPassword = ((PasswordCallback) callbacks[1]).getPassword();
            if (tmpPassword == null) {
                // treat a NULL password as an empty password
                password = "";
            } else {
                password = new String(tmpPassword);
            }
            ((PasswordCallback) callbacks[1]).clearPassword();
        } catch (IOException ioe) {
            // Only the IOException's text is kept.
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Error: " + uce.getCallback().toString()
                    + " not available to garner "
                    + "authentication information "
                    + "from the user");
        }

        if (log.isDebugEnabled()) {
            log.debug("user entered username: " + username);
        }

        // make the call to the authentication service to authenticate the principal
        boolean success = false;
        try {
            success = authService.authenticate(realmName, username, password);
        } catch (LoginException ex) {
            // A LoginException from the service, such as FailedLoginException, is rethrown as is
            // so its subtype survives. A RemoteException is wrapped with initCause because
            // LoginException has no constructor that takes a cause.
            throw ex;
        } catch (RemoteException ex) {
            LoginException le = new LoginException("Authentication failed: " + ex);
            le.initCause(ex);
            throw le;
        } catch (Exception ex) {
            throw new LoginException("Authentication failed: " + ex);
        }

        // the principal was not authenticated
        if (!success) {
            // FailedLoginException marks rejected credentials, as distinct from service errors
            // reported as plain LoginException.
            throw new FailedLoginException("Failed login");
        }

        // assume the user is the EASPrincipal
        userPrincipal = new DefaultEASPrincipal(username, realmName);

        if (log.isDebugEnabled()) {
            log.debug("authentication succeeded");
        }
        // Set last, so any exception above leaves succeeded false and commit then returns false.
        succeeded = true;
        return true;
    }

    /**
     * <p>
     * Method to commit the authentication process (phase 2).
     *
     * <p>
     * This method is called if the LoginContext's overall authentication succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules succeeded).
     *
     * <p>
     * If this LoginModule's own authentication attempt succeeded (checked by retrieving the private state saved by the <code>login</code> method), then this method associates a <code>EASPrincipal</code> with the <code>Subject</code> located in the <code>LoginModule</code>.  If this LoginModule's own authentication attempted failed, then this method returns false.
     *
     * @exception LoginException if the commit fails.
     * @return true if this LoginModule's own login and commit attempts succeeded, or false otherwise.
     */
    public boolean commit() throws LoginException {
        if (!succeeded) {
            return false;
        } else {
            // add a Principal (authenticated identity)
            // to the Subject

            // assume the user we authenticated is the EASPrincipal
            if (!subject.getPrincipals().contains(userPrincipal)) {
                subject.getPrincipals().add(userPrincipal);
                // The password is copied into the credential here, before clearState nulls the
                // field.
                subject.getPrivateCredentials().add(new EASPasswordCredential(password));
                subject.getPrivateCredentials().add(new EASHashedPasswordCredential(hashedPassword));
            }

            if (log.isDebugEnabled()) {
                log.debug("added EASPrincipal " + userPrincipal + " to Subject");
            }
            // in any case, clean out state
            clearState();
            // Marks that the Subject was changed, so abort undoes it through logout instead of
            // only clearing state.
            commitSucceeded = true;
            return true;
        }
    }


    /**
     * <p>
     * Method to abort the authentication process (phase 2).
     *
     * <p>
     * This method is called if the LoginContext's overall authentication failed. (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules did not succeed).
     *
     * <p>
     * If this LoginModule's own authentication attempt succeeded (checked by retrieving the private state saved by the <code>login</code> and <code>commit</code> methods), then this method cleans up any state that was originally saved.
     *
     * @exception LoginException if the abort fails.
     * @return false if this LoginModule's own login and/or commit attempts failed, and true otherwise.
     */
    public boolean abort() throws LoginException {
        // Three cases: login failed (nothing to undo), login succeeded but commit did not run
        // (clear state), or commit succeeded (undo the Subject changes through logout).
        if (!succeeded) {
            return false;
        } else if (succeeded == true && commitSucceeded == false) {
            // login succeeded but overall authentication failed
            succeeded = false;
            clearState();

        } else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }

        return true;
    }

    /**
     * Logout a user.
     *
     * <p>
     * This method removes the EASPrincipals and password credentials from the <code>Subject</code>.
     */
    public boolean logout() throws LoginException {
        // This removes every EASPrincipal and EASPasswordCredential on the Subject, including ones
        // added by other modules or earlier logins, not only this module's.
        Set easPrincipals = subject.getPrincipals(EASPrincipal.class);
        subject.getPrincipals().removeAll(easPrincipals);

        Set easPasswords = subject.getPrivateCredentials(EASPasswordCredential.class);
        subject.getPrivateCredentials().removeAll(easPasswords);

        // clean out state
        succeeded = false;
        commitSucceeded = false;
        clearState();

        return true;
    }

    /**
     * Clean out the saved login state
     */
    private void clearState() {
        username = null;
        password = null;
        userPrincipal = null;
    }
}
