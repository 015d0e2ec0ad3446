package com.obnefen.eas.jts;

import javax.naming.InitialContext;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;

/**
 * An OTS client in a JVM of its own (TwoPhaseCommitTest starts it): looks up the server's
 * TransactionFactory under com/obnefen/JTS, creates a transaction, prints its status and whether
 * its context names the same transaction, commits it through the terminator and prints the status
 * the coordinator then reports, or the exception.
 */
public class OTSClientProcess {
    public static void main(String[] args) throws Exception {
        try {
            TransactionFactory factory = TransactionFactoryHelper.narrow(
                (org.omg.CORBA.Object) new InitialContext().lookup("com/obnefen/JTS"));
            Control control = factory.create(60);
            Coordinator coordinator = control.get_coordinator();
            System.out.println(coordinator.get_status().value());
            PropagationContext ctx = coordinator.get_txcontext();
            System.out.println(coordinator.is_same_transaction(ctx.current.coord));
            control.get_terminator().commit(true);
            System.out.println("committed");
        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
        System.exit(0);
    }
}
