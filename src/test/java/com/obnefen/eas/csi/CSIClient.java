/*
 * Prints, from a separate client JVM, one line per step in a fixed order that the parent test
 * matches by prefix: a failed login, a good login, a call made inside alice's subject and a call
 * made outside it.
 */
package com.obnefen.eas.csi;

import com.obnefen.eas.security.SecurityContext;
import com.obnefen.util.ClientUtil;

import java.security.PrivilegedExceptionAction;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;


/**
 * The client JVM of CSIv2Test: logs in with EASCLIENT (the server's realm, through the remote
 * AuthenticationService), then calls the server's "csi/whoami" object with and without the
 * subject. It prints what happens, one line each.
 */
public class CSIClient
{
    public static void main(String[] args) throws Exception
    {
        // Set first, before any login or naming lookup in this process.
        ClientUtil.setRunningAsClientContainer(true);
        // The password is wrong, so the parent expects the class name of the LoginException here
        // rather than ok.
        System.out.println("wrong " + login("alice", "wrong"));
        final Subject alice = new Subject();
        // Unlike login below, a failure here is not caught, so main throws and prints no later
        // line.
        new LoginContext("EASCLIENT", alice, handler("alice", "secret")).login();
        System.out.println("login " + alice.getPrincipals().iterator().next().getName());

        final WhoAmI whoami = (WhoAmI) PortableRemoteObject.narrow(new InitialContext().lookup("csi/whoami"), WhoAmI.class);
        // Inside doAs the call runs with alice as the current subject, so its request carries her
        // identity and the server answers alice.
        System.out.println("as alice " + SecurityContext.doAs(alice, new PrivilegedExceptionAction() {
            public Object run() throws Exception
            {
                return call(whoami);
            }
        }));
        // Outside doAs no subject is attached and the reference requires authentication, so the
        // parent expects this line to start with refused.
        System.out.println("as nobody " + call(whoami));
        System.out.flush();
        // Flushes first so the parent reads every line, then ends the JVM even if other threads
        // are still running.
        System.exit(0);
    }

    static String login(String user, String password)
    {
        try {
            new LoginContext("EASCLIENT", new Subject(), handler(user, password)).login();
            return "ok";
        } catch (LoginException e) {
            return e.getClass().getName();
        }
    }

    static String call(WhoAmI target)
    {
        try {
            return target.whoami();
        } catch (Exception e) {
            // Any exception becomes refused plus its class name, and the parent matches only up to
            // refused, so the class may vary.
            return "refused " + e.getClass().getName();
        }
    }

    static CallbackHandler handler(final String user, final String password)
    {
        return new CallbackHandler() {
            public void handle(Callback[] callbacks)
            {
                // Callbacks other than name and password are left unanswered.
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback)
                        ((NameCallback) callbacks[i]).setName(user);
                    else if (callbacks[i] instanceof PasswordCallback)
                        ((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
                }
            }
        };
    }
}
