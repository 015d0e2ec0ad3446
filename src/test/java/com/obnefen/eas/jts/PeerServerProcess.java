package com.obnefen.eas.jts;

import com.obnefen.eas.jta.JTAKernlet;
import com.obnefen.eas.util.prefs.ObnefenPreferencesManager;
import com.obnefen.testsupport.ServerHarness;

import java.io.File;
import java.util.Iterator;

import javax.transaction.TransactionManager;

import org.omg.CosTransactions.SynchronizationHelper;

/**
 * A second server in a JVM of its own (TwoPhaseCommitTest starts it): boots the ORB, naming and
 * JTA kernlets of a domain of its own, without JTS, so that its transaction manager takes the
 * TransactionFactory of the first server (initial reference TransactionFactory). In a transaction
 * it enlists a resource, calls the object named by the IOR given (before_completion), commits,
 * and prints what its resource was told, or the exception.
 */
public class PeerServerProcess {
    public static void main(String[] args) throws Exception {
        try {
            File domainDir = ServerHarness.createDomain(new File(args[0]), "d2", "s2");
            ObnefenPreferencesManager.systemRoot().node("com.obnefen.eas/domains/d2/servers/s2/kernlets/ORB").put(
                "orbInitializerClasses", "com.obnefen.eas.jts.JTSLoader:com.obnefen.eas.jta.CurrentImplRegistrar:com.obnefen.eas.naming.corba.Loader");
            ServerHarness server = ServerHarness.boot(domainDir, "d2", "s2",
                "ThreadPool", "ManagementKernlet", "ORB", "NamingKernlet", "JTA");
            try {
                JTAKernlet jta = null;
                for (Iterator i = server.kernel().iterator(); i.hasNext();) {
                    Object k = i.next();
                    if (k instanceof JTAKernlet) jta = (JTAKernlet) k;
                }
                TransactionManager tm = (TransactionManager) server.kernel().getService(jta, jta, TransactionManager.class, null, jta);
                tm.begin();
                tm.getTransaction().enlistResource(new TwoPhaseCommitTest.Res("c"));
                SynchronizationHelper.narrow(jta.getOrb().string_to_object(args[1])).before_completion();
                tm.commit();
                System.out.println(TwoPhaseCommitTest.log);
            } finally {
                server.stop();
            }
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
        System.exit(0);
    }
}
