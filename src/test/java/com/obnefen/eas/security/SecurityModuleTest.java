/*
 * Configures file-system preferences with EASKernel and a Security kernlet whose realms/default
 * node names FileBasedEASRealm, copies the realm template to servers/s1/config/default.realm in
 * the domain dir, and boots. It then uses the realm registered as "default" to check the
 * template's administrator exists and that a new user is written back to that file.
 * AuthenticationServiceImpl must answer true or false rather than throw, and after the harness
 * stops the registry must no longer hold the realm.
 */
package com.obnefen.eas.security;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.api.service.SecurityService;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Security kernlet booted through the harness loads the default realm from the server's
 * default.realm and answers the remote AuthenticationService's calls with it.
 */
class SecurityModuleTest {

    @TempDir
    File domainDir;

    @Test
    void bootLoadsTheDefaultRealmFromTheServersRealmFile() throws Exception {
        System.setProperty("obnefen.prefs.factory", FileSystemBasedObnefenPreferencesFactory.class.getName());
        FileSystemBasedObnefenPreferences.setSystemRootDir(new File(domainDir, "preferences/systemPrefs"));
        ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
        server.put("kernlet.classname", "com.obnefen.eas.server.EASKernel");
        server.put("servername", "s1");
        server.put("domainname", "d1");
        ObnefenPreferences security = server.node("kernlets/Security");
        security.put("kernlet.classname", SecurityModule.class.getName());
        security.node("realms/default").put("realmClass", FileBasedEASRealm.class.getName());
        File config = new File(domainDir, "servers/s1/config");
        // The realm file must be in place before boot, since the kernlet loads it then.
        config.mkdirs();
        File realmFile = new File(config, "default.realm");
        Files.copy(new File("install/config/templates/config/default.realm").toPath(), realmFile.toPath());

        ServerHarness harness = ServerHarness.boot(domainDir, "d1", "s1");
        try {
            SecurityService realm = EASRealmRegistry.getRealm("default");
            assertNotNull(realm);
            assertNotNull(realm.getUserPrincipal("administrator"));
            realm.createUser("alice", "secret");
            // A new user appears in the file as a line starting user.alice=, so changes are
            // written back at once.
            assertTrue(new String(Files.readAllBytes(realmFile.toPath())).contains("user.alice="));

            AuthenticationServiceImpl auth = new AuthenticationServiceImpl();
            assertTrue(auth.authenticate("default", "alice", "secret"));
            assertFalse(auth.authenticate("default", "alice", "wrong"));
            // A null realm name with an unknown user still yields false.
            assertFalse(auth.authenticate(null, "nobody", "secret"));
        } finally {
            harness.stop();
        }
        // Stopping the harness is expected to unregister the realm the kernlet registered.
        assertNull(EASRealmRegistry.getRealm("default"));
    }
}
