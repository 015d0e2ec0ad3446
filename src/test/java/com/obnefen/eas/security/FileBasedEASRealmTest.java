/*
 * Exercises FileBasedEASRealm on a copy of the shipped default.realm template in each test's own
 * temp directory. Changes made through one realm object are read back by a second one over the
 * same file. A directory in place of the file must make the constructor throw, and logins with a
 * wrong, unknown, unset or wrong-hash password must throw FailedLoginException. Removing a user
 * ends its memberships, and SecurityContext logs in through a realm registered in
 * EASRealmRegistry.
 */
package com.obnefen.eas.security;

import static org.junit.jupiter.api.Assertions.*;

import com.obnefen.eas.util.EASLoginUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBasedEASRealmTest {

    @TempDir
    Path dir;

    private File template() throws Exception {
        File file = dir.resolve("default.realm").toFile();
        // The template path is relative, so these tests expect to run from the project root; the
        // copy keeps the template itself unchanged.
        Files.copy(new File("install/config/templates/config/default.realm").toPath(), file.toPath());
        return file;
    }

    @Test
    void usersGroupsAndMembersPersistInTheRealmFile() throws Exception {
        File file = template();
        FileBasedEASRealm realm = new FileBasedEASRealm("default", file);
        Principal alice = realm.createUser("alice", "secret");
        realm.createGroup("staff");
        realm.addMember("staff", alice);
        // The administrator user and the administrators group come from the template.
        realm.setPassword(realm.getUserPrincipal("administrator"), "adminpw");

        // A second realm on the same file sees only what the first one wrote to disk.
        FileBasedEASRealm reread = new FileBasedEASRealm("default", file);
        assertEquals("alice", reread.authenticate("alice", "secret").getName());
        assertTrue(reread.isMember("staff", reread.getUserPrincipal("alice")));
        assertTrue(reread.isMember("administrators", reread.getUserPrincipal("administrator")));
        assertEquals("administrator", reread.authenticate("administrator", "adminpw").getName());
        // alice here is the principal from the first realm, and the reread realm is expected to
        // find exactly one group for it, staff.
        assertEquals(1, reread.getGroups(alice).length);
    }

    @Test
    void aRealmFileThatCannotBeReadIsNotTakenForAnEmptyRealm() throws Exception {
        File file = dir.resolve("default.realm").toFile();
        // The path exists but is a directory, so it cannot be read as a realm file.
        assertTrue(file.mkdir());
        assertThrows(RuntimeException.class, () -> new FileBasedEASRealm("default", file));
    }

    @Test
    void wrongPasswordUnknownUserAndUnsetPasswordAreRefused() throws Exception {
        FileBasedEASRealm realm = new FileBasedEASRealm("default", template());
        realm.createUser("alice", "secret");
        assertThrows(FailedLoginException.class, () -> realm.authenticate("alice", "wrong"));
        assertThrows(FailedLoginException.class, () -> realm.authenticate("nobody", "secret"));
        // the template's administrator has no password until one is set
        assertThrows(FailedLoginException.class, () -> realm.authenticate("administrator", ""));
    }

    @Test
    void storedLoginHashIsAcceptedAsPassword() throws Exception {
        FileBasedEASRealm realm = new FileBasedEASRealm("default", template());
        realm.createUser("alice", "secret");
        // The stored form is the prefix followed by the hash of realm, user and password, and
        // authenticate accepts it in place of the password.
        String stored = EASLoginUtil.HASHED_PASSWORD_PREFIX + EASLoginUtil.hashPassword("default", "alice", "secret");
        assertEquals("alice", realm.authenticate("alice", stored).getName());
        // The prefix followed by a hash that does not match is refused, not treated as a plain
        // password.
        assertThrows(FailedLoginException.class,
            () -> realm.authenticate("alice", EASLoginUtil.HASHED_PASSWORD_PREFIX + "00"));
    }

    @Test
    void removingAUserEndsItsMemberships() throws Exception {
        FileBasedEASRealm realm = new FileBasedEASRealm("default", template());
        Principal alice = realm.createUser("alice", "secret");
        realm.createGroup("staff");
        realm.addMember("staff", alice);
        realm.removePrincipal(alice);
        assertNull(realm.getUserPrincipal("alice"));
        assertEquals(0, realm.getMembers("staff").length);
        // alice is no longer a user of the realm, so adding the old principal to a group is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> realm.addMember("staff", alice));
    }

    @Test
    void securityContextLoginAndRoleCheckGoThroughTheRegisteredRealm() throws Exception {
        FileBasedEASRealm realm = new FileBasedEASRealm("default", template());
        realm.createUser("alice", "secret");
        realm.createGroup("staff");
        realm.addMember("staff", realm.getUserPrincipal("alice"));
        EASRealmRegistry.register(realm);
        try {
            // No realm name is given here, and the authentication info below reports "default" as
            // its realm.
            Subject subject = SecurityContext.login("alice", null, "secret", false);
            assertTrue(realm.isMember("staff", subject));
            assertThrows(FailedLoginException.class, () -> SecurityContext.login("alice", "default", "bad", false));
            // Inside doAs the subject's authentication info carries the name, the clear password
            // and the realm; outside it no subject is current, so login alone does not attach one
            // to the thread.
            Object seen = SecurityContext.doAs(subject, (java.security.PrivilegedExceptionAction) () -> SecurityContext.getAuthenticationInfo());
            AuthenticationInfo info = (AuthenticationInfo) seen;
            assertEquals("alice", info.getPrincipalName());
            assertEquals("secret", info.getPassword());
            assertEquals("default", info.getRealm());
            assertNull(SecurityContext.getSubject());
        } finally {
            // The registry is static, so the realm is unregistered even on failure to keep it out
            // of other tests.
            EASRealmRegistry.unregister("default");
        }
    }
}
