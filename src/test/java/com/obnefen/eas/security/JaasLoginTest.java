/*
 * Loads install/config/jaas.config directly through Configuration.getInstance, without touching
 * the JVM-wide login configuration, and logs in under its EASSERVER entry against a
 * FileBasedEASRealm registered as "default". A good password must leave an EASPrincipal named
 * alice and an EASPasswordCredential in the subject; a wrong one must throw FailedLoginException.
 */
package com.obnefen.eas.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.login.FailedLoginException;
import java.security.URIParameter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A login through the EASSERVER entry of the shipped install/config/jaas.config.
 */
class JaasLoginTest {

    @TempDir
    Path dir;

    /**
     * Answers name and password callbacks with the given values and silently skips any other kind,
     * so no UnsupportedCallbackException is raised.
     */
    private static CallbackHandler handler(final String user, final String password) {
        return new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback) {
                        ((NameCallback) callbacks[i]).setName(user);
                    } else if (callbacks[i] instanceof PasswordCallback) {
                        ((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
                    }
                }
            }
        };
    }

    @Test
    void easServerLoginChecksTheRealm() throws Exception {
        File file = dir.resolve("default.realm").toFile();
        Files.copy(new File("install/config/templates/config/default.realm").toPath(), file.toPath());
        FileBasedEASRealm realm = new FileBasedEASRealm("default", file);
        realm.createUser("alice", "secret");
        EASRealmRegistry.register(realm);
        try {
            // The JavaLoginConfig type parses the standard JAAS file format from the URI given.
            Configuration config = Configuration.getInstance("JavaLoginConfig",
                new URIParameter(new File("install/config/jaas.config").toURI()));
            Subject subject = new Subject();
            LoginContext lc = new LoginContext("EASSERVER", subject, handler("alice", "secret"), config);
            lc.login();
            assertEquals("alice", subject.getPrincipals(EASPrincipal.class).iterator().next().getName());
            assertFalse(subject.getPrivateCredentials(EASPasswordCredential.class).isEmpty());

            LoginContext bad = new LoginContext("EASSERVER", new Subject(), handler("alice", "wrong"), config);
            assertThrows(FailedLoginException.class, bad::login);
        } finally {
            // Unregistered in finally because the registry is static and shared by other tests.
            EASRealmRegistry.unregister("default");
        }
    }
}
