/*
 * Exercises the transaction service of a server booted once for the whole class, through its JTA
 * TransactionManager and its OTS objects. Fake XA resources record every call in the shared log,
 * and each test compares that log with the expected sequence of start, end, prepare, commit and
 * rollback calls. Two tests launch helper JVMs and compare the lines those JVMs print. Only the
 * restart test has a fixed place: it runs last because it stops the shared server and boots one
 * with just the recovery manager in its place.
 */
package com.obnefen.eas.jts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.container.OrbService;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.eas.jta.JTAKernlet;
import com.obnefen.eas.recovery.RecoveryKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosTransactions.ADAPTS;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.OTSPolicyValueHelper;
import org.omg.CosTransactions.OTS_POLICY_TYPE;
import org.omg.CosTransactions.SynchronizationPOA;
import org.omg.PortableServer.POA;

/**
 * Transactions on a booted server (the ORB, naming, RecoveryManager, JTS and JTA kernlets "domain
 * create" writes): two-phase commit over XA through its transaction manager, its OTS factory and
 * transaction context over IIOP from other JVMs, the timeout, and the recovery log after a restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwoPhaseCommitTest {

    /**
     * JUnit fills this in before boot runs; the domain and the peer's directory both live under
     * it.
     */
    @TempDir
    static File baseDir;

    static File domainDir;
    /**
     * The restart test replaces it with the rebooted server, so stop closes whichever server is
     * current.
     */
    static ServerHarness server;
    static JTAKernlet jta;
    /**
     * Obtained once in boot and used by every test for the calling thread's transaction.
     */
    static TransactionManager tm;
    /**
     * Synchronized because entries also arrive from other threads, such as the timeout rollback
     * and ORB calls into Peer, while the test thread reads the list.
     */
    static final List log = Collections.synchronizedList(new ArrayList());

    /** An XA resource manager that records each call and votes as it is told. */
    static class Res implements XAResource {
        /**
         * Prefix of every log entry, as in "a prepare".
         */
        final String name;
        /**
         * What prepare returns; any value other than XA_OK or XA_RDONLY is instead thrown as an
         * XAException with that error code.
         */
        int vote = XA_OK;
        /**
         * Zero lets commit succeed; any other value makes commit throw an XAException with this
         * code after logging.
         */
        int commitError;
        /**
         * The last branch prepared, which recover reports back so that a recovery manager can
         * finish it.
         */
        Xid prepared;

        Res(String name) { this.name = name; }

        public void start(Xid xid, int flags) { log.add(name + " start"); }
        /**
         * TMFAIL is logged as " fail", marking a branch ended because its transaction is being
         * rolled back.
         */
        public void end(Xid xid, int flags) { log.add(name + " end" + (flags == TMFAIL ? " fail" : "")); }
        public int prepare(Xid xid) throws XAException {
            log.add(name + " prepare");
            prepared = xid;
            if (vote != XA_OK && vote != XA_RDONLY) throw new XAException(vote);
            return vote;
        }
        public void commit(Xid xid, boolean onePhase) throws XAException {
            log.add(name + (onePhase ? " commit1" : " commit"));
            if (commitError != 0) throw new XAException(commitError);
        }
        public void rollback(Xid xid) { log.add(name + " rollback"); }
        public void forget(Xid xid) { log.add(name + " forget"); }
        /**
         * Ignores the scan flag and returns at most the one branch prepare saw.
         */
        public Xid[] recover(int flag) { return prepared == null ? new Xid[0] : new Xid[] { prepared }; }
        /**
         * Compares by identity, so two Res objects are always separate resource managers, each
         * with a branch of its own.
         */
        public boolean isSameRM(XAResource r) { return r == this; }
        public int getTransactionTimeout() { return 0; }
        public boolean setTransactionTimeout(int s) { return false; }
    }

    /**
     * Binds port 0 so the system picks an unused port, then releases it for the server to use.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** The ORB can be set up once per VM, so one server serves every test here. */
    @BeforeAll
    static void boot() throws Exception {
        // run repeats these properties as -D options, so helper JVMs reach this server with the
        // same settings.
        System.setProperty("com.obnefen.management.use_http_based_mejb", "false");
        // Read back in run to build the naming provider URL for helper JVMs.
        System.setProperty("obnefen.server.port", "" + freePort());
        System.setProperty("obnefen.local.host", "127.0.0.1");
        // the server's own RMI-IIOP delegates export the naming manager
        System.setProperty("obnefen.corba.portingClass", "com.obnefen.rmi.impl.PortingImpl");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "com.obnefen.rmi.impl.PortableRemoteObjectImpl");
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.obnefen.rmi.impl.UtilImpl");
        System.setProperty("javax.rmi.CORBA.StubClass", "com.obnefen.rmi.impl.StubImpl");
        domainDir = ServerHarness.createDomain(baseDir, "d1", "s1");
        // Written before the boot so it is in place when the ORB kernlet starts; it lists the
        // initializers for JTS, the JTA current and CORBA naming.
        ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d1/servers/s1/kernlets/ORB").put(
            "orbInitializerClasses", "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.jta.CurrentImplRegistrar:com.obnefen.eas.naming.corba.Loader");
        // The listed kernlets are the ones booted; the restart test boots the same domain with
        // fewer.
        server = ServerHarness.boot(domainDir, "d1", "s1",
            "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet", "RecoveryManager", "JTS", "JTA");
        // Keeps the last JTAKernlet found; jta stays null if none was booted.
        for (Iterator i = server.kernel().iterator(); i.hasNext();) {
            Object k = i.next();
            if (k instanceof JTAKernlet) jta = (JTAKernlet) k;
        }
        tm = (TransactionManager) server.kernel().getService(jta, jta, TransactionManager.class, null, jta);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** Begins a transaction, enlists the resources and commits it; returns what they were told. */
    static String commit(Res[] resources) throws Exception {
        // Cleared first so the returned string holds only this transaction's calls.
        log.clear();
        tm.begin();
        // Each enlistment starts a branch, so the log begins with one start per resource, in array
        // order.
        for (int i = 0; i < resources.length; i++) tm.getTransaction().enlistResource(resources[i]);
        try {
            tm.commit();
        } finally {
            // Checked in finally, so a commit that throws must also leave the thread without a
            // transaction.
            assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
        }
        return log.toString();
    }

    @Test
    void twoResourcesArePreparedThenCommittedAndANoVoteRollsBothBack() throws Exception {
        // With two participants, commit is two-phase: both branches end and prepare before either
        // commits.
        assertEquals("[a start, b start, a end, b end, a prepare, b prepare, a commit, b commit]",
            commit(new Res[] { new Res("a"), new Res("b") }));

        // b has rolled back its branch when it votes no
        Res no = new Res("b");
        // XA_RBROLLBACK makes b's prepare throw; b has already rolled back its branch, so only a
        // gets a rollback call.
        no.vote = XAException.XA_RBROLLBACK;
        assertThrows(RollbackException.class, () -> commit(new Res[] { new Res("a"), no }));
        assertEquals("[a start, b start, a end, b end, a prepare, b prepare, a rollback]", log.toString());

        // a read-only branch has nothing to commit
        Res readOnly = new Res("a");
        // a answers XA_RDONLY, so only b is committed.
        readOnly.vote = XAResource.XA_RDONLY;
        assertEquals("[a start, b start, a end, b end, a prepare, b prepare, b commit]",
            commit(new Res[] { readOnly, new Res("b") }));

        // setRollbackOnly turns the commit into a rollback of both
        log.clear();
        tm.begin();
        tm.getTransaction().enlistResource(new Res("a"));
        tm.getTransaction().enlistResource(new Res("b"));
        // No prepare follows: both branches end and roll back directly.
        tm.setRollbackOnly();
        assertThrows(RollbackException.class, () -> tm.commit());
        assertEquals("[a start, b start, a end, b end, a rollback, b rollback]", log.toString());
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    @Test
    void aFailingSynchronizationRollsTheResourcesBack() throws Exception {
        log.clear();
        tm.begin();
        tm.getTransaction().enlistResource(new Res("a"));
        tm.getTransaction().enlistResource(new Res("b"));
        // beforeCompletion runs before any prepare, so its exception stops the commit there.
        tm.getTransaction().registerSynchronization(new Synchronization() {
            public void beforeCompletion() { throw new IllegalStateException("no"); }
            public void afterCompletion(int status) {}
        });
        assertThrows(RollbackException.class, () -> tm.commit());
        // Both branches end with TMFAIL and roll back without being prepared.
        assertEquals("[a start, b start, a end fail, b end fail, a rollback, b rollback]", log.toString());
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    @Test
    void theFactoryRecreatesTheControlOfAnActiveTransaction() throws Exception {
        // The name under which the server binds its OTS factory; OTSClientProcess uses the same
        // name.
        TransactionFactory factory = TransactionFactoryHelper.narrow((org.omg.CORBA.Object) new InitialContext().lookup("com/obnefen/JTS"));
        Control control = factory.create(60);
        Coordinator coordinator = control.get_coordinator();
        // recreate, given the context the coordinator exports, must yield a control for the same
        // transaction.
        assertTrue(factory.recreate(coordinator.get_txcontext()).get_coordinator().is_same_transaction(coordinator));
        // Rolled back so that the transaction created here is not left to time out.
        control.get_terminator().rollback();
    }

    static String classPath() {
        StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
        // Walks the loader chain and adds every URL of each URLClassLoader, so the helper JVM also
        // sees classes the test runner added beyond java.class.path.
        for (ClassLoader l = TwoPhaseCommitTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) l).getURLs();
                for (int i = 0; i < urls.length; i++)
                    cp.append(File.pathSeparator).append(urls[i].getPath());
            }
        }
        return cp.toString();
    }

    /** Runs the main of the class given in a JVM of its own, with the client settings of this server. */
    static BufferedReader run(Class main, String[] args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(classPath());
        // The same settings as boot, plus the naming provider URL for this server's port and the
        // factory's IOR as the initial reference TransactionFactory.
        String[] props = {
            "org.omg.CORBA.ORBClass=dk.allavan.corba.core.ORB",
            "org.omg.CORBA.ORBSingletonClass=dk.allavan.corba.core.SingletonORB",
            "javax.rmi.CORBA.UtilClass=com.obnefen.rmi.impl.UtilImpl",
            "javax.rmi.CORBA.StubClass=com.obnefen.rmi.impl.StubImpl",
            "javax.rmi.CORBA.PortableRemoteObjectClass=com.obnefen.rmi.impl.PortableRemoteObjectImpl",
            "obnefen.corba.portingClass=com.obnefen.rmi.impl.PortingImpl",
            "obnefen.local.host=127.0.0.1",
            "com.obnefen.management.use_http_based_mejb=false",
            "obnefen.install.dir=" + System.getProperty("obnefen.install.dir"),
            "java.naming.factory.initial=com.obnefen.eas.naming.DefaultInitialContextFactory",
            "java.naming.provider.url=eas:iiop//127.0.0.1:" + System.getProperty("obnefen.server.port") + "#namingManager",
            "obnefen.corba.InitRef.TransactionFactory=" + orb().object_to_string((org.omg.CORBA.Object) new InitialContext().lookup("com/obnefen/JTS")) };
        for (int i = 0; i < props.length; i++)
            cmd.add("-D" + props[i]);
        cmd.add(main.getName());
        for (int i = 0; i < args.length; i++)
            cmd.add(args[i]);
        // Standard error goes to this JVM's; standard output is returned for the caller to read
        // line by line.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Fails the test when the helper has not exited within 120 seconds; the helpers end with
        // System.exit.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out;
    }

    static OrbService orbService() throws Exception {
        return (OrbService) server.kernel().getService(jta, jta, OrbService.class, null, jta);
    }

    static ORB orb() {
        return jta.getOrb();
    }

    /** A transactional object of this server, in a POA with the OTS policy the JTA POA has. */
    static class Peer extends SynchronizationPOA {
        /**
         * Called from the other server with that server's transaction propagated, so the resource
         * is enlisted in that transaction here, and delisting with TMSUCCESS ends its branch.
         */
        public void before_completion() {
            try {
                Res p = new Res("p");
                tm.getTransaction().enlistResource(p);
                tm.getTransaction().delistResource(p, XAResource.TMSUCCESS);
            } catch (Exception ex) {
                // Failures are recorded in log rather than thrown, so they show up when this test
                // compares the log.
                log.add(ex.toString());
            }
        }

        public void after_completion(org.omg.CosTransactions.Status status) {}
    }

    @Test
    void aClientGetsTheOtsFactoryByNameAndAnotherServerPropagatesItsTransactionHere() throws Exception {
        BufferedReader client = run(OTSClientProcess.class, new String[0]);
        // The client prints the numeric status, then "true" when the context names its
        // transaction, then "committed".
        assertEquals("" + org.omg.CosTransactions.Status._StatusActive, client.readLine());
        assertEquals("true", client.readLine());
        assertEquals("committed", client.readLine());

        // the other server begins with this server's factory and calls a transactional object here
        ORB orb = orb();
        POA root = orbService().getRootPoa();
        Any ots = orb.create_any();
        // ADAPTS lets the POA accept requests both with and without a transaction context.
        OTSPolicyValueHelper.insert(ots, ADAPTS.value);
        POA poa = root.create_POA("Peer", root.the_POAManager(), new Policy[] { orb.create_policy(OTS_POLICY_TYPE.value, ots) });
        try {
            log.clear();
            String ior = orb.object_to_string(poa.id_to_reference(poa.activate_object(new Peer())));
            // The peer creates its domain under baseDir/peer and calls the Peer object through
            // this IOR.
            BufferedReader out = run(PeerServerProcess.class, new String[] { new File(baseDir, "peer").getPath(), ior });
            // c is prepared rather than committed in one phase, which shows that the branch here
            // took part in the same commit.
            assertEquals("[c start, c end, c prepare, c commit]", out.readLine());
            // p was enlisted while before_completion ran, and was then prepared and committed by
            // the peer's commit.
            assertEquals("[p start, p end, p prepare, p commit]", log.toString());
        } finally {
            // Destroyed in finally so that the root POA's child named Peer does not outlive the
            // test.
            poa.destroy(false, false);
        }
    }

    @Test
    void aTimedOutTransactionIsRolledBack() throws Exception {
        log.clear();
        // The timeout applies to the begin that follows; it is reset to 0 in finally so that later
        // transactions are not affected.
        tm.setTransactionTimeout(1);
        try {
            tm.begin();
        } finally {
            tm.setTransactionTimeout(0);
        }
        tm.getTransaction().enlistResource(new Res("a"));
        // Polls for up to 50 × 100 ms = 5 seconds, stopping as soon as the rollback is logged.
        for (int i = 0; i < 50 && !log.contains("a rollback"); i++) Thread.sleep(100);
        // The timeout ends the branch with TMFAIL and rolls it back without any call from this
        // thread.
        assertEquals("[a start, a end fail, a rollback]", log.toString());
        // the thread is free for the next transaction
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
        // A begin that succeeds, followed by a commit, shows the timed-out transaction no longer
        // holds the thread.
        tm.begin();
        tm.commit();
    }

    /** Stops the server with a branch prepared and decided but not committed, and boots it again. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aRestartedServerCommitsWhatWasPreparedWhenItStopped() throws Exception {
        // b's resource manager goes away before b is committed
        Res b = new Res("b");
        // XAER_RMFAIL makes b's commit fail after a has committed, leaving b prepared with the
        // decision to commit already taken.
        b.commitError = XAException.XAER_RMFAIL;
        // Exception.class is used because this test does not pin down which exception commit
        // throws.
        assertThrows(Exception.class, () -> commit(new Res[] { new Res("a"), b }));
        assertEquals("[a start, b start, a end, b end, a prepare, b prepare, a commit, b commit]", log.toString());
        // Stopping here takes the server away from every other test, which is why this test has
        // the highest order.
        server.stop();

        // the ORB starts once per VM; the recovery log needs only the RecoveryManager kernlet
        server = ServerHarness.boot(domainDir, "d1", "s1", "RecoveryManager");
        // The recovery kernlet is the only kernlet booted, so the iterator's first element is it.
        RecoveryKernlet kernlet = (RecoveryKernlet) server.kernel().iterator().next();
        RecoveryManager rm = (RecoveryManager) server.kernel().getService(kernlet, kernlet, RecoveryManager.class, null, kernlet);
        log.clear();
        // b's resource manager is back: commit now succeeds, and recover still reports the branch
        // b prepared earlier.
        b.commitError = 0;
        // The recovery manager asks b for its prepared branches and commits the one its log
        // recorded as decided, giving the single "b commit".
        rm.recover(b);
        assertEquals("[b commit]", log.toString());
    }
}
