/*
 * Runs the recovery kernlet across a restart. A first boot logs four two-phase transactions in
 * different states through the RecoveryManager service and then stops; a second boot over the same
 * preferences and directory asks the service to recover an XAResource reporting five in-doubt
 * branches. The resource records each commit and rollback it receives, and that record is the
 * result checked. Transaction ids are short strings whose bytes serve both as the otid_t tid given
 * to the manager and as the Xid global id the resource reports, which is how the test expects log
 * entries and reported branches to be matched.
 */
package com.obnefen.eas.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnefen.eas.api.service.RecoveryManager;

import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferences;
import com.obnefen.eas.util.prefs.FileSystemBasedObnefenPreferencesFactory;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.beans.beancontext.BeanContextChild;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CosTransactions.otid_t;

/**
 * A server that stopped in the middle of two-phase commits finishes them from the recovery log
 * after a restart, when a resource reports its in-doubt branches.
 */
class RecoveryKernletTest {

    @TempDir
    Path dir;

    /** A resource manager that still holds prepared branches and records what it is told. */
    static class InDoubtResource implements XAResource {
        /**
         * Returned as-is from every recover call, whatever the flag.
         */
        final Xid[] inDoubt;
        /**
         * Holds strings such as "commit AA"; the assertion compares the list's toString.
         */
        final List calls = new ArrayList();

        InDoubtResource(Xid[] inDoubt) {
            this.inDoubt = inDoubt;
        }

        public Xid[] recover(int flag) {
            return inDoubt;
        }

        public void commit(Xid xid, boolean onePhase) {
            // Turns the global id bytes back into the tid string, so branch("AA") is recorded as
            // "commit AA".
            calls.add("commit " + new String(xid.getGlobalTransactionId()));
        }

        public void rollback(Xid xid) {
            calls.add("rollback " + new String(xid.getGlobalTransactionId()));
        }

        public void start(Xid xid, int flags) {}
        public void end(Xid xid, int flags) {}
        public int prepare(Xid xid) { return XA_OK; }
        public void forget(Xid xid) {}
        /**
         * Only this same instance counts as the same resource manager.
         */
        public boolean isSameRM(XAResource r) { return r == this; }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int s) { return false; }
    }

    /** The Xid the JTA layer gives a resource for branch 1 of a JTS transaction. */
    static Xid branch(final String tid) {
        // Uses the same format id as otid below and the tid bytes as the global id; the branch
        // qualifier is a fixed four bytes.
        return new Xid() {
            public int getFormatId() { return 32776; }
            public byte[] getGlobalTransactionId() { return tid.getBytes(); }
            public byte[] getBranchQualifier() { return new byte[] {0, 0, 0, 1}; }
        };
    }

    static otid_t otid(String tid) {
        // A bqual_length of 0 makes all of the tid bytes the global part, so otid("AA") and
        // branch("AA") carry the same global id.
        return new otid_t(32776, 0, tid.getBytes());
    }

    /** The server node as CreateDomainCommand writes the RecoveryManager kernlet. */
    ServerHarness boot() throws Exception {
        // Both boots use the same preferences root and the same temp dir, so the second boot finds
        // the kernlet settings and the recovery log the first one wrote.
        System.setProperty(ObnefenPreferencesManager.FACTORY_PROPERTY, FileSystemBasedObnefenPreferencesFactory.class.getName());
        FileSystemBasedObnefenPreferences.setSystemRootDir(new File(dir.toFile(), "preferences/systemPrefs"));
        ObnefenPreferences server = ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1");
        server.put("servername", "s1");
        server.put("domainname", "d1");
        ObnefenPreferences kernlet = server.node("kernlets/RecoveryManager");
        kernlet.put("kernlet.classname", RecoveryKernlet.class.getName());
        kernlet.put("dir", "recovery");
        return ServerHarness.boot(dir.toFile(), "d1", "s1");
    }

    static RecoveryManager recoveryManager(ServerHarness server) throws Exception {
        BeanContextServices kernel = server.kernel();
        // The kernel's first child serves as requestor and as revocation listener; the cast fails
        // if that child is not a BeanContextServiceRevokedListener.
        BeanContextChild child = (BeanContextChild) kernel.iterator().next();
        return (RecoveryManager) kernel.getService(child, child, RecoveryManager.class, null,
            (BeanContextServiceRevokedListener) child);
    }

    @Test
    void restartFinishesWhatWasDecidedAndUndoesWhatWasNot() throws Exception {
        ServerHarness server = boot();
        RecoveryManager rm = recoveryManager(server);
        // Ten minutes ahead, so no entry reaches its timeout between the two boots.
        long timeout = System.currentTimeMillis() + 600000L;
        // AA is prepared with true and is expected to be committed; BB, prepared with false, and
        // CC, never prepared, are expected to be rolled back; DD is ended before the stop.
        rm.twoPhaseBegin(otid("AA"), timeout);
        rm.twoPhasePrepared(otid("AA"), true);
        rm.twoPhaseBegin(otid("BB"), timeout);
        rm.twoPhasePrepared(otid("BB"), false);
        rm.twoPhaseBegin(otid("CC"), timeout);
        rm.twoPhaseBegin(otid("DD"), timeout);
        rm.twoPhasePrepared(otid("DD"), true);
        rm.twoPhaseEnded(otid("DD"));
        // Stopping here leaves AA, BB and CC open in the log for the next boot to find.
        server.stop();

        server = boot();
        // EE is reported by the resource but was never logged by this server.
        InDoubtResource res = new InDoubtResource(new Xid[] {
            branch("AA"), branch("BB"), branch("CC"), branch("DD"), branch("EE") });
        try {
            // Recovery runs inside try so the server is stopped even if recover throws.
            recoveryManager(server).recover(res);
        } finally {
            server.stop();
        }

        // DD had ended and EE was never logged here: both are left to whoever owns them
        assertEquals("[commit AA, rollback BB, rollback CC]", res.calls.toString());
    }
}
