package com.obnefen.eas.jta;

import com.obnefen.eas.api.cluster.ClusteredServerInfoHelper;
import com.obnefen.eas.api.cluster.ServerInfo;
import com.obnefen.eas.api.cluster.ServerInfoImpl;
import com.obnefen.eas.api.cluster.TransactionCurrent;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DomainManager;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.UNKNOWN;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorOperations;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Terminator;

/**
 * TransactionCurrent with a getServerInfo() method.
 */
class CurrentImpl extends LocalObject implements Current, TransactionCurrent {

    /**
     * This must be set before any other method is used. JTAKernlet.lazy_init sets it only when the
     * ORB's TransactionCurrent is a CurrentImpl.
     */
    TransactionManager tm;

    void setTransactionManager(TransactionManager tm) {
        this.tm = tm;
    }

    /**
     * Get TransactionManager associated with this instance.
     */
    private TransactionManager getTransactionManager() {
        return tm;
    }

    /**
     Start a transaction.
     @exception SubtransactionsUnavailable
     Begin was called within an existing transaction and
     this implementation does not support subtransactions.
     */
    public void begin() throws SubtransactionsUnavailable {
        try {
            getTransactionManager().begin();
        } catch (NotSupportedException e) {
            throw new SubtransactionsUnavailable();
        } catch (SystemException e) {
            throw new UNKNOWN();
        }
    }

    /**
     Commit the transaction associated with the current thread.
     @exception NoTransaction
     There is no transaction.
     @exception HeuristicMixed
     A heuristic decision was made and some some parts of the
     transaction have been committed while others have been rolled back.
     @exception HeuristicHazard
     A heuristic decision may have been made and some parts
     of the transaction may have been committed while others have
     been rolled back.
     */
    public void commit(boolean report_heuristics)
            throws NoTransaction, HeuristicMixed, HeuristicHazard {
        // An IllegalStateException, meaning no transaction is on the thread, becomes
        // NoTransaction. A HeuristicMixedException becomes HeuristicMixed.
        try {
            getTransactionManager().commit();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            throw new NoTransaction();
        } catch (javax.transaction.RollbackException ex) {
            ex.printStackTrace();
            throw new TRANSACTION_ROLLEDBACK();
        } catch (HeuristicMixedException ex) {
            throw new HeuristicMixed();
        } catch (HeuristicRollbackException ex) {
            throw new TRANSACTION_ROLLEDBACK();
        } catch (SystemException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        }
    }

    /**
     Rollback the transaction associated with the current thread.
     @exception NoTransaction
     There is no transaction.
     */
    public void rollback() throws NoTransaction {
        // An IllegalStateException from the manager becomes NoTransaction.
        try {
            getTransactionManager().rollback();
        } catch (SecurityException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        } catch (IllegalStateException ex) {
            throw new NoTransaction();
        } catch (SystemException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        }
    }

    /**
     * Assumes the manager only hands out JTATransaction instances. Returns null both when no
     * transaction is on the thread and when it has no propagation context.
     */
    PropagationContext getContext() {
        JTATransaction tx;
        try {
            tx = (JTATransaction) getTransactionManager().getTransaction();
        } catch (SystemException e) {
            throw new UNKNOWN();
        }
        if (tx == null)
            return null;

        return tx.getPropagationContextOrNull();
    }

    /**
     Modify the transaction associated with the current
     thread such that the only possible outcome is to rollback the
     transaction.
     @exception NoTransaction
     There is no transaction.
     */
    public void rollback_only() throws NoTransaction {
        // An IllegalStateException means no transaction is on the thread and becomes
        // NoTransaction.
        try {
            getTransactionManager().setRollbackOnly();
        } catch (IllegalStateException ex) {
            throw new NoTransaction();
        } catch (SystemException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        }
    }

    /**
     Describe the status of the transaction associated with
     the current thread with respect to the progress of the transaction
     towards completion.
     */
    public Status get_status() {
        // With no propagation context this reports StatusNoTransaction rather than failing.
        // Otherwise the coordinator answers.
        PropagationContext ctx = getContext();
        if (ctx == null)
            return Status.StatusNoTransaction;

        return ((CoordinatorOperations) ctx.current.coord).get_status();
    }

    /**
     Return the transaction name of the
     transaction associated with the current thread.
     */
    public String get_transaction_name() {
        PropagationContext ctx = getContext();
        // With no transaction an empty name is returned, not null.
        if (ctx == null)
            return "";

        return ((CoordinatorOperations) ctx.current.coord).get_transaction_name();
    }

    /**
     Set the timeout associated with
     transactions created by the current thread.

     @param seconds
     The number of seconds until the transaction
     times out.
     */
    public void set_timeout(int seconds) {
        // Zero is passed through. JTA treats a timeout of 0 as a reset to the manager's default.
        if (seconds < 0)
            throw new BAD_PARAM("negative timeout");

        // Delegate to the underlying transaction manager.
        try {
            getTransactionManager().setTransactionTimeout(seconds);
        } catch (SystemException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        }
    }

    /**
     The timeout the next begin on this thread uses.
     */
    public int get_timeout() {
        try {
            return ((JTATransactionManager) getTransactionManager()).getTransactionTimeout();
        } catch (SystemException ex) {
            throw new UNKNOWN();
        }
    }

    /**
     Get the control associated with the current
     thread. If a transaction is associated with the current thread,
     this Control represents that transaction.

     @return
     The control associated with the current transaction. If no
     transaction is associated with the current
     thread, then null is returned.
     */
    public Control get_control() {
        // Each call wraps the current transaction in a new ControlCtx, so two Controls for one
        // transaction are separate objects.
        Transaction tx;
        try {
            tx = getTransactionManager().getTransaction();
        } catch (SystemException ex) {
            throw new UNKNOWN();
        }
        if (tx == null)
            return null;

        return new ControlCtx(tx);
    }

    /**
     Local Control,
     The "this" reference should never be passed to another address space.
     */
    private static class ControlCtx extends LocalObject implements Control {
        private JTATransaction tx;

        ControlCtx(Transaction tx) {
            this.tx = (JTATransaction) tx;
        }

        /**
         Return the Terminator object associated with the transaction
         represented by this Control.
         @return
         The Terminator object or null if none exist.
         */
        public Terminator get_terminator() {
            // Null when the transaction has no propagation context.
            PropagationContext ctx = tx.getPropagationContextOrNull();

            if (ctx == null)
                return null;

            return ctx.current.term;
        }

        /**
         Return the Coordinator object associated with the transaction
         represented by this Control.
         @return
         The Coordinator object or null if none exist.
         */
        public Coordinator get_coordinator() {
            PropagationContext ctx = tx.getPropagationContextOrNull();

            if (ctx == null)
                return null;

            return ctx.current.coord;
        }

    }

    /**
     Modify the association between the current thread
     and any transaction associated with it. This method removes any
     transaction association from the current thread and returns the
     transaction Control. After this method
     completes, the current thread will not have any transaction
     context associated with it.
     @return
     The Control associated with the current thread.
     If no transaction is associated with the current
     thread, a null reference will be returned.
     */
    public Control suspend() {
        // A SystemException becomes UNKNOWN; null means no transaction was on the thread.
        JTATransaction tx;
        try {
            tx = (JTATransaction) getTransactionManager().suspend();
        } catch (SystemException ex) {
            ex.printStackTrace();
            throw new UNKNOWN();
        }
        if (tx == null)
            return null;

        return new ControlCtx(tx);
    }

    /**
     Modify the association between the current thread
     and the transaction associated with the Control. This
     method associates the transaction represented by the Control with
     the current thread.
     @param ctrl
     The Control to be associated with the current
     thread.
     @exception InvalidControl
     The Control object does not represent
     a valid transaction.
     */
    public void resume(Control ctrl) throws InvalidControl {
        // A null Control, as suspend returns with no transaction, leaves the thread with no
        // transaction. Controls from any other implementation are rejected with InvalidControl,
        // because only a ControlCtx carries a JTATransaction to resume.
        if (ctrl == null) {
            suspend();
            return;
        }
        if (ctrl instanceof ControlCtx) {
            ControlCtx cctx = (ControlCtx) ctrl;

            try {
                // The manager signals an invalid transaction, or one already on this thread, and
                // both become InvalidControl.
                getTransactionManager().resume(cctx.tx);
            } catch (InvalidTransactionException ex) {
                throw new InvalidControl();
            } catch (IllegalStateException ex) {
                throw new InvalidControl();
            } catch (SystemException ex) {
                ex.printStackTrace();
                throw new UNKNOWN();
            }
        } else {
            throw new InvalidControl();
        }
    }

    /**
     * Cluster server information travels in the propagation context's
     * implementation_specific_data. Null when there is no transaction context.
     */
    public ServerInfo getServerInfo() {
        PropagationContext ctx = getContext();
        if (ctx == null)
            return null;

        Any data = ctx.implementation_specific_data;
        return new ServerInfoImpl(ClusteredServerInfoHelper.extract(data));
    }

    // Operations not supported on this locality-constrained object
    // ===================================================
    public boolean _is_a(String repositoryIdentifier) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public boolean _is_equivalent(org.omg.CORBA.Object other) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    /**
     * Answers false instead of throwing, since this in-process object always exists.
     */
    public boolean _non_existent() {
        return false;
    }

    public int _hash(int maximum) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public org.omg.CORBA.Object _duplicate() {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public void _release() {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public org.omg.CORBA.Object _get_interface_def() {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public Request _request(String operation) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public Request _create_request(Context ctx, String operation,
                                   NVList arg_list, NamedValue result) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public Request _create_request(Context ctx, String operation, NVList arg_list, NamedValue result,
                                   ExceptionList exclist, ContextList ctxlist) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public Policy _get_policy(int policy_type) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public DomainManager[] _get_domain_managers() {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
    public org.omg.CORBA.Object _set_policy_override(Policy[] policies,
                                                     SetOverrideType set_add) {
        throw new BAD_OPERATION("Invalid operation for locality-constrained object");
    }
}
