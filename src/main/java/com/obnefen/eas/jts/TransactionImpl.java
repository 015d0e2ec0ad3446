/*
 * Keeps one transaction of a CORBA CosTransactions service as a state machine. Its state objects
 * are shared, hold no data of their own, and perform each phase on behalf of the transaction
 * passed to them. Resources and synchronizations are registered while the transaction is active.
 * Commit or rollback then makes one state change under the object's lock and calls the current
 * state's process step repeatedly until a terminal state is reached. Each phase and each resource
 * call is reported to a listener, and a recovery manager, when the factory has one, records
 * two-phase decisions. A shared timer rolls the transaction back when its timeout expires, and ids
 * are hex strings counted up from a per-process base.
 */
package com.obnefen.eas.jts;

import com.obnefen.eas.api.cluster.ClusteredServerInfo;
import com.obnefen.eas.api.cluster.ClusteredServerInfoHelper;
import com.obnefen.eas.api.service.JTSEventListener;
import com.obnefen.eas.api.service.RecoveryManager;
import com.obnefen.util.Command;
import com.obnefen.util.TimerMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceOperations;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationOperations;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.otid_t;
import org.omg.PortableServer.POA;

/**
 * Implements Command so that the shared TimerMap can call execute when the timeout scheduled in
 * the constructor expires.
 */
final class TransactionImpl
    implements Command
{
    /**
     * Receives a callback for creation, destruction and every prepare, commit and rollback step,
     * keyed by otid.
     */
    private JTSEventListener listener;

    static Category log;
    /**
     * The control, terminator and coordinator servants each get a back reference to this
     * transaction in the constructor.
     */
    ControlServant ctrl;
    TerminatorServant term;
    CoordinatorServant coor;
    TransactionFactoryServant factory;
    otid_t otid;
    /**
     * Timeout in seconds; abstimeout is the same deadline as an absolute time in milliseconds.
     */
    int timeout;
    long abstimeout;
    int hash;
    /**
     * Set to true only after the recovery manager has accepted twoPhaseBegin, so that
     * twoPhaseEnded is only called for transactions it knows about.
     */
    boolean recoverable;
    /**
     * Lists are created lazily on the first registration. Positions in resources are the indexes
     * used for votes and for listener calls.
     */
    private List synchronizers;
    private List resources;
    /**
     * Holds one Vote for each resource that was asked to prepare, in the same order as resources.
     * It can be shorter than resources when preparing stopped early.
     */
    private List votes;
    TransactionFactoryServant getFactory()
    {
        return factory;
    }

    public POA getPOA()
    {
        return factory.getPOA();
    }

    public void execute()
    {
        timeout();
    }

    /**
     * Runs on the timer thread. Failures of the rollback are only logged, and destroy runs in
     * every case so that the transaction is unregistered.
     */
    void timeout()
    {
        try
        {
            log.info("Transaction " + getTransactionName()
                     + " timed out (" + timeout + " sec) -- rolling back");
            rollback();
        }
        catch (Exception ex)
        {
            log.warn("exeption in time-out rollback", ex);
        }
        finally
        {
            destroy();
        }
    }

    boolean isDestroyed()
    {
        if (state == destroyed_state)
            return true;
        else
            return false;
    }

    /**
     * Returns at once if already destroyed, so the second call made by timeout after rollback has
     * already destroyed the transaction does nothing.
     */
    void destroy()
    {
        if (isDestroyed())
            return;

        try
        {
            // The transaction was scheduled under itself as key, so a non-null result from cancel
            // is treated as the timer not having fired yet. Only then is the factory told to
            // forget the transaction and the reference dropped.
            if (TimerMap.sharedTimer().cancel(this) != null)
            {
                factory.forget(this);
                factory = null;
                if (log.isDebugEnabled())
                    log.debug("TX DELETE SUCCESSFUL " + getTransactionName());
            }
            else
            {
                if (log.isDebugEnabled())
                    log.debug("Not deleting since already timed out: " + getTransactionName());
            }
        }
        catch (ThreadDeath ex)
        {
            // ThreadDeath is rethrown so that stopping a thread is not swallowed. Any other
            // failure is only logged, because the finally block must still run.
            throw ex;
        }
        catch (Throwable ex)
        {
            log.error("Failed to destroy transaction " + this, ex);
        }
        finally
        {
            // Runs even on failure, so the transaction is always marked destroyed and the listener
            // is always told.
            state = destroyed_state;
            listener.destroyed(otid);
        }
    }

    TransactionImpl(TransactionFactoryServant fac, 
                    int timeout,
                    JTSEventListener listener)
    {
        factory = fac;
        ctrl = new ControlServant(this);
        term = new TerminatorServant(this);
        coor = new CoordinatorServant(this);
        this.listener = listener;
        this.timeout = timeout;
        // The multiplication is done in long, so large timeouts cannot overflow int. For example,
        // timeout 30 gives a deadline 30000 ms from now.
        this.abstimeout = System.currentTimeMillis() + timeout * 1000L;
        // The id must exist before listener.created and the timer scheduling, since both use it.
        createTransactionID();
        
        listener.created(otid);
        // Schedules this transaction as the command, with itself as the key that destroy later
        // cancels.
        TimerMap.sharedTimer().schedule(1000L * timeout, this, this);
    }

    void debug(String msg)
    {
        if (log.isDebugEnabled())
            log.debug(msg + "::" + state + "::" + getTransactionName());
    }

    /**
     * The base state rejects everything: registration throws Inactive, begin_commit and
     * begin_rollback throw INVALID_TRANSACTION, and the process steps throw INTERNAL. Each
     * subclass overrides only the operations its state permits.
     */
    abstract static class State
    {
        final Status status; // for getStatus()
        final String printName;

        public String toString() { return printName; }

        boolean isTerminal() { return false; }

        State(Status s)
        {
            status = s;
            String s0 = this.getClass().getName();
            // Keeps the text after the last '$', so the nested class TransactionImpl$ActiveState
            // prints as ActiveState in logs and toString.
            this.printName = s0.substring(s0.lastIndexOf('$') + 1);
        }

        final Status getStatus()
        {
            return status;
        }

        RecoveryCoordinator registerResource(TransactionImpl trans,
                                             Resource rr)
            throws Inactive
        {
            throw new Inactive();
        }

        void registerSynchronization(TransactionImpl trans,
                                     Synchronization sync)
            throws Inactive
        {
            throw new Inactive();
        }

        void begin_commit(TransactionImpl trans)
        {
            throw new INVALID_TRANSACTION();
        }

        void begin_rollback(TransactionImpl trans)
        {
            throw new INVALID_TRANSACTION();
        }

        void setRollbackOnly(TransactionImpl trans)
            throws Inactive
        {
            throw new Inactive();
        }

        void process_commit(TransactionImpl trans)
                throws HeuristicMixed,
                HeuristicHazard
            {
                throw new INTERNAL();
            }

        void process_rollback(TransactionImpl trans)
            {
                throw new INTERNAL();
            }
    }

    static class ActiveState
        extends State
    {
        ActiveState()
        {
            super(Status.StatusActive);
        }

        /**
         * Appends under the transaction's lock because registrations can come from several
         * threads. The returned RecoveryCoordinator is always null.
         */
        RecoveryCoordinator registerResource(TransactionImpl trans,
                                             Resource rr)
        {
            synchronized (trans)
            {
                if (trans.resources == null)
                    trans.resources = new ArrayList(3);

                trans.resources.add(rr);
            }
            return null;
        }

        void registerSynchronization(TransactionImpl trans,
                                     Synchronization sync)
        {
            synchronized (trans)
            {
                if (trans.synchronizers == null)
                    trans.synchronizers = new ArrayList(3);
                trans.synchronizers.add(sync);
            }
        }

        /**
         * The first three methods change state without taking the lock themselves. commit and
         * rollback call them inside synchronized(this).
         */
        void setRollbackOnly(TransactionImpl trans)
            throws Inactive
        {
            trans.state = markedrollback_state;
        }

        void begin_commit(TransactionImpl trans)
        {
            trans.state = beforecommit_state;
        }

        void begin_rollback(TransactionImpl trans)
        {
            trans.state = rollingback_state;
        }
    }

    /**
     * Has no constructor of its own, so it takes ActiveState's StatusActive and inherits its
     * resource registration, rollback marking and begin methods. New synchronizations are refused
     * while their before_completion callbacks run.
     */
    static class BeforeCommitState
        extends ActiveState
    {
        void registerSynchronization(TransactionImpl trans,
                                     Synchronization sync)
        {
            throw new INVALID_TRANSACTION
                ("calling register_synchronization during before completion");
        }

        /**
         * Calls before_completion in registration order. The first failure switches to rolling
         * back, records the cause and skips the remaining synchronizers. Clearing the cause first
         * stops a stale error from being reported.
         */
        void process_commit(TransactionImpl trans)
            throws HeuristicMixed,
                   HeuristicHazard
        {
            List syncs = trans.synchronizers;
            trans.before_completion_error = null;
            if (syncs != null)
            {
                for (int i = 0; i < syncs.size(); i ++)
                {
                    Synchronization sync = (Synchronization)syncs.get(i);
                    try
                    {
                        SynchronizationOperations so =
                            (SynchronizationOperations)sync;
                        so.before_completion();
                    }
                    catch (Throwable ex)
                    {
                        // INVALID_TRANSACTION is only logged as a warning, while any other failure
                        // is also logged as an error.
                        if (!(ex instanceof INVALID_TRANSACTION))
                            log.error("exception in synchronizer", ex);

                        log.warn("exception in Synchronization.before_completion", ex);

                        trans.state = rollingback_state;
                        trans.before_completion_error = ex;
                        break;
                    }
                }
            }

            // a failing synchronizer has marked the transaction for rollback,
            // so only change to preparing if we are still beforecommit_state 
            if (trans.state == this)
                trans.state = preparing_state;
        }
    }

    /**
     * Reports StatusMarkedRollback. Its process_rollback runs every before_completion callback,
     * logging SystemExceptions without stopping, and then moves to rolling back if the state is
     * still this one.
     */
    static class BeforeRollbackState
        extends State
    {
        BeforeRollbackState()
        {
            super(Status.StatusMarkedRollback);
        }

        void registerSynchronization(TransactionImpl trans,
                                     Synchronization sync)
        {
            throw new INVALID_TRANSACTION
                ("calling register_synchronization during before completion");
        }

        void process_rollback(TransactionImpl trans)
        {
            List syncs = trans.synchronizers;
            if (syncs != null)
                for (int i = 0; i < syncs.size(); i ++)
                {
                    Synchronization sync = (Synchronization)syncs.get(i);
                    try{
                        SynchronizationOperations so =
                            (SynchronizationOperations)sync;
                        so.before_completion();
                    }
                    catch (SystemException ex)
                    {
                        log.error("process_rollback", ex);
                    }
                }

            if (trans.state == this)
                trans.state = rollingback_state;
        }
    }

    static class CommittedState
        extends State
    {
        CommittedState()
        {
            super(Status.StatusCommitted);
        }

        boolean isTerminal()
        {
            return true;
        }
    }

    static class CommittingState
        extends State
    {
        CommittingState()
        {
            super(Status.StatusCommitting);
        }

        /**
         * Resources are chosen by count. None commits trivially, one is committed in one phase
         * without a prepare, and two or more commit each resource whose stored vote is VoteCommit.
         */
        void process_commit(TransactionImpl trans)
            throws HeuristicMixed,
                   HeuristicHazard
        {
            List ress = trans.resources;
            

            trans.listener.willCommitTransaction(trans.otid, ress == null ? 0 : ress.size());

            boolean completed = false;
            try
            {
                switch(ress == null ? 0 : ress.size())
                {
                    case 0:
                    {
                        completed = true;
                        break;
                    }

                    case 1:
                    {
                        Resource res = (Resource)ress.get(0);
                        try
                        {
                            trans.listener.willCommitResource(trans.otid, 0);
                            ResourceOperations ro = (ResourceOperations)res;
                            ro.commit_one_phase();
                            // ok! committed
                            completed = true;
                        }
                        catch (HeuristicHazard ex)
                        {
                            // A hazard from a one-phase commit makes the resource forget its
                            // heuristic, leaves the outcome unknown and passes the exception to
                            // commit(), which decides whether to report it.
                            ResourceOperations ro = (ResourceOperations)res;
                            ro.forget();
                            trans.state = unknown_state;
                            completed = true;
                            throw ex;
                        }
                        catch (TRANSACTION_ROLLEDBACK ex)
                        {
                            // A single resource that rolled back on its own turns the commit into
                            // a rollback. commit() rethrows the exception to the caller.
                            trans.state = rolledback_state;
                            completed = true;
                            throw ex;
                        }
                        break;
                    }

                    default:
                    {
                        List votes = trans.votes;

                        for (int i = 0; i < ress.size(); i ++)
                        {
                            Resource res = (Resource)ress.get(i);
                            Vote v = null;
                            // A vote missing for an index counts as null, and null is treated like
                            // read-only, so that resource is skipped.
                            if (votes.size() > i)
                                v = (Vote)votes.get(i);

                            if (v == Vote.VoteCommit)
                            {
                                try
                                {
                                    trans.listener.willCommitResource(trans.otid, i);
                                    ResourceOperations ro = (ResourceOperations)res;
                                    ro.commit();
                                    trans.listener.didCommitResource(trans.otid, i, null);
                                }
                                catch(NotPrepared ex)
                                {
                                    trans.listener.didCommitResource(trans.otid, i, ex);
                                    trans.state = unknown_state;
                                    throw new INTERNAL("error in ots: NotPrepared");
                                }
                                catch(HeuristicRollback ex)
                                {
                                    trans.listener.didCommitResource(trans.otid, i, ex);
                                    ResourceOperations ro = (ResourceOperations)res;
                                    ro.forget();
                                }
                                catch(HeuristicMixed ex)
                                {
                                    trans.listener.didCommitResource(trans.otid, i, ex);
                                    ResourceOperations ro = (ResourceOperations)res;
                                    ro.forget();
                                }
                                catch(HeuristicHazard ex)
                                {
                                    trans.listener.didCommitResource(trans.otid, i, ex);
                                    ResourceOperations ro = (ResourceOperations)res;
                                    ro.forget();
                                }
                                catch(RuntimeException ex)
                                {
                                    trans.listener.didCommitResource(trans.otid, i, ex);
                                    throw ex;
                                }
                            }
                            else if (v == Vote.VoteReadOnly || v == null)
                            {
                                ; // ok
                            }
                            else
                            {
                                // A VoteRollback or any other vote means the transaction should
                                // not be committing at all, so the outcome becomes unknown and
                                // INTERNAL is raised.
                                trans.state = unknown_state;
                                throw new INTERNAL("error in ots!");
                            }
                        }
                        completed = true;
                        break;
                    }
                }
            }
            finally
            {
                // Tells the recovery manager the two-phase record can be closed, but only if every
                // resource was handled and the record was begun in the first place.
                if (completed && trans.recoverable)
                {
                    RecoveryManager rm = trans.getRecoveryManager();
                    if (rm != null)
                        rm.twoPhaseEnded(trans.otid);
                }
                // The listener hears a commit only if the state is still committing and a rollback
                // only for rolled back. An unknown outcome produces neither call.
                if (trans.state == this)
                    trans.listener.didCommitTransaction(trans.otid);
                else if (trans.state == rolledback_state)
                    trans.listener.didRollbackTransaction(trans.otid);
                // else, unknown / mixed?
            }

            // the state may have changed above,
            // only go to committed if we are still committing
            if (trans.state == this)
                trans.state = committed_state;
        }
    }

    /**
     * Reached through setRollbackOnly. Both begin_commit and begin_rollback lead to rolling back,
     * and new registrations fail with TRANSACTION_ROLLEDBACK.
     */
    static class MarkedRollbackState
        extends State
    {
        MarkedRollbackState()
        {
            super(Status.StatusMarkedRollback);
        }

        void begin_commit(TransactionImpl trans)
        {
            trans.state = rollingback_state;
        }

        void begin_rollback(TransactionImpl trans)
        {
            trans.state = rollingback_state;
        }

        RecoveryCoordinator registerResource(TransactionImpl trans,
                                             Resource rr)
        {
            throw new TRANSACTION_ROLLEDBACK();
        }

        void registerSynchronization(TransactionImpl trans,
                                     Synchronization sync)
        {
            throw new TRANSACTION_ROLLEDBACK();
        }

        void setRollbackOnly(TransactionImpl trans)
            throws Inactive
        {
            // just keep on marking...
        }
    }

    static class PreparedState
        extends State
    {
        PreparedState()
        {
            super(Status.StatusPrepared);
        }

        /**
         * Commits only if prepare left the transaction prepared. The commit loop then calls
         * committing_state.process_commit.
         */
        void process_commit(TransactionImpl trans)
            throws HeuristicMixed,
                HeuristicHazard
        {
            // if prepare decided to roll back, don't commit..
            if (trans.state == this)
                trans.state = committing_state;
        }
    }

    static class PreparingState
        extends State
    {
        PreparingState()
        {
            super(Status.StatusPreparing);
        }

        /**
         * Marking rollback-only while preparing moves to markedrollback_state. The following steps
         * then no longer find the state equal to preparing.
         */
        void setRollbackOnly(TransactionImpl trans)
            throws Inactive
        {
            trans.state = markedrollback_state;
        }

        void process_commit(TransactionImpl trans)
            throws HeuristicMixed,
                   HeuristicHazard
        {
            // Two-phase means more than one resource. Zero or one resource skips prepare and goes
            // to the commit step, which uses one-phase commit.
            List ress = trans.resources;
            // Resources are registered only while active, so the count is fixed during prepare.
            boolean twoPhase = ress != null && ress.size() > 1;

            trans.listener.willPrepareTransaction(trans.otid, ress == null ? 0 : ress.size());

            RecoveryManager rm = trans.getRecoveryManager();
            if (rm != null)
            {
                try
                {
                    rm.twoPhaseBegin(trans.otid, trans.abstimeout);
                    trans.recoverable = true;
                }
                catch (RuntimeException ex)
                {
                    // Without a record a two-phase commit could not be recovered, so roll back
                    // instead. A single resource is committed in one phase and needs no record.
                    if (twoPhase)
                    {
                        trans.listener.didPrepareTransaction(trans.otid, false);
                        trans.state = rollingback_state;
                        return;
                    }
                }
            }

            try
            {
                // a single resource is committed in one phase without prepare
                if (twoPhase)
                {
                    // Votes are stored by resource index for the commit step. For example, with
                    // three resources where the second votes VoteRollback, votes holds only two
                    // entries and the third resource is never asked.
                    trans.votes = new ArrayList(ress.size());
                    List votes = trans.votes;
                    for (int i = 0; i < ress.size(); i ++)
                    {
                        Resource res = (Resource)ress.get(i);

                        try
                        {
                            trans.listener.willPrepareResource(trans.otid, i);
                            ResourceOperations ro = (ResourceOperations)res;
                            Vote v = ro.prepare();
                            votes.add(v);
                            trans.listener.didPrepareResource(trans.otid, i, v, null);
                            if (v == Vote.VoteRollback)
                            {
                                trans.state = rollingback_state;
                                break;
                            }
                        }
                        catch (HeuristicMixed ex)
                        {
                            trans.listener.didPrepareResource(trans.otid, i, null, ex);
                            // A heuristic during prepare makes the resource forget and stops
                            // preparing. The whole transaction then rolls back.
                            ResourceOperations ro = (ResourceOperations)res;
                            ro.forget();
                            trans.state = rollingback_state;
                            break;
                        }
                        catch (HeuristicHazard ex)
                        {
                            trans.listener.didPrepareResource(trans.otid, i, null, ex);
                            ResourceOperations ro = (ResourceOperations)res;
                            ro.forget();
                            trans.state = rollingback_state;
                            break;
                        }
                        catch (RuntimeException ex)
                        {
                            // Runtime failures are reported for that resource and propagated. The
                            // finally block still records the decision.
                            trans.listener.didPrepareResource(trans.otid, i, null, ex);
                            throw ex;
                        }
                    }
                }
            }
            finally
            {
                // Commit is decided only if no step above moved the state away from preparing. For
                // fewer than two resources this is the case unless the state changed elsewhere.
                boolean commit = trans.state == this;
                if (rm != null)
                {
                    try
                    {
                        rm.twoPhasePrepared(trans.otid, commit);
                    }
                    catch (RuntimeException ex)
                    {
                        // A two-phase commit decision that could not be recorded becomes a
                        // rollback.
                        if (twoPhase)
                        {
                            commit = false;
                            trans.state = rollingback_state;
                        }
                    }
                }

                trans.listener.didPrepareTransaction(trans.otid, commit);
            }

            // we also get here if we are in rollingback_state.
            // don't go to prepared then...
            if (trans.state == this)
                trans.state = prepared_state;
        }
    }

    /**
     * Terminal states end the commit and rollback loops.
     */
    static class RolledBackState
        extends State
    {
        RolledBackState()
        {
            super(Status.StatusRolledBack);
        }

        boolean isTerminal()
        {
            return true;
        }
    }

    /**
     * Rolls back every resource that did not already end at prepare, then moves to rolled back
     * unless a heuristic left the outcome unknown.
     */
    static class RollingBackState
        extends State
    {
        RollingBackState()
        {
            super(Status.StatusRollingBack);
        }

        void process_rollback(TransactionImpl trans)
        {
            List ress = trans.resources;

            List votes = trans.votes;
            trans.listener.willRollbackTransaction(trans.otid, ress == null ? 0 : ress.size());

            boolean completed = false;
            try
            {
                if (ress != null)
                    try
                    {
                        for (int i = 0; i < ress.size(); i ++)
                        {
                            Resource res = (Resource)ress.get(i);

                            // Resources with no stored vote, either because they were never
                            // prepared or because preparing stopped before reaching them, are
                            // rolled back.
                            Vote vote = votes == null || votes.size() <= i
                                ? null
                                : (Vote)votes.get(i);

                            // Read-only and rollback voters have already finished their part
                            // during prepare, so they are skipped. For example, votes [VoteCommit,
                            // VoteRollback] across three resources roll back resources 0 and 2.
                            if (vote == Vote.VoteReadOnly
                                || vote == Vote.VoteRollback)
                            {
                                continue;
                            }

                            try
                            {
                                trans.listener.willRollbackResource(trans.otid, i);
                                ResourceOperations ro = (ResourceOperations)res;
                                ro.rollback();
                                trans.listener.didRollbackResource(trans.otid, i, null);
                            }
                            catch(HeuristicCommit ex)
                            {
                                trans.listener.didRollbackResource(trans.otid, i, ex);
                                ResourceOperations ro = (ResourceOperations)res;
                                ro.forget();
                                trans.state = unknown_state;
                            }
                            catch(HeuristicMixed ex)
                            {
                                trans.listener.didRollbackResource(trans.otid, i, ex);
                                ResourceOperations ro = (ResourceOperations)res;
                                ro.forget();
                                trans.state = unknown_state;
                            }
                            catch(HeuristicHazard ex)
                            {
                                trans.listener.didRollbackResource(trans.otid, i, ex);
                                ResourceOperations ro = (ResourceOperations)res;
                                ro.forget();
                                trans.state = unknown_state;
                            }
                            catch(RuntimeException ex)
                            {
                                trans.listener.didRollbackResource(trans.otid, i, ex);
                                throw ex;
                            }
                        }
                        completed = true;
                    }
                    catch(RuntimeException ex)
                    {
                        // we really don't know how to handle this
                        // so just log it and rethrow it to the sender
                        log.error("exception during rollback " + trans.toString(), ex);

                        throw ex;
                    }
            }
            finally
            {
                // twoPhaseEnded is only called after every resource was processed, so a failed
                // rollback leaves the recovery record open. The listener always hears
                // didRollbackTransaction.
                if (completed && trans.recoverable)
                {
                    RecoveryManager rm = trans.getRecoveryManager();
                    if (rm != null)
                        rm.twoPhaseEnded(trans.otid);
                }
                trans.listener.didRollbackTransaction(trans.otid);
            }

            if (trans.state == this)
                trans.state = rolledback_state;
        }

        /**
         * Reached when before_completion failed or prepare decided to roll back during commit. The
         * caller receives TRANSACTION_ROLLEDBACK, with the before_completion failure as its cause
         * when there was one.
         */
        void process_commit(TransactionImpl trans)
            throws HeuristicMixed,
                   HeuristicHazard
        {
            // commit is not possible anymore, so roll back
            // and report the rollback to the caller
            process_rollback(trans);
            TRANSACTION_ROLLEDBACK rb = new TRANSACTION_ROLLEDBACK();
            if (trans.before_completion_error != null)
                rb.initCause(trans.before_completion_error);
            throw rb;
        }
    }

    static class UnknownState
        extends State
    {
        UnknownState()
        {
            super(Status.StatusUnknown);
        }

        boolean isTerminal()
        {
            return true;
        }
    }

    static class DestroyedState
        extends State
    {
        DestroyedState()
        {
            super(Status.StatusNoTransaction);
        }

        boolean isTerminal()
        {
            return true;
        }
    }

    /**
     * State instances are shared static singletons with no fields that change, so the steps
     * compare trans.state == this to detect whether a step has moved the transaction on.
     */
    State state = active_state;
    static final State active_state = new ActiveState();
    static final State committed_state = new CommittedState();
    static final State committing_state = new CommittingState();
    static final State markedrollback_state = new MarkedRollbackState();
    static final State prepared_state = new PreparedState();
    static final State preparing_state = new PreparingState();
    static final State rolledback_state = new RolledBackState();
    static final State rollingback_state = new RollingBackState();
    static final State unknown_state = new UnknownState();
    static final State beforecommit_state = new BeforeCommitState();
    static final State destroyed_state = new DestroyedState();

    /**
     * Set by BeforeCommitState on the first failing before_completion and attached as the cause of
     * the TRANSACTION_ROLLEDBACK raised when rolling back.
     */
    Throwable before_completion_error;

    /**
     * MarkedRollbackState and BeforeRollbackState both report StatusMarkedRollback, and
     * BeforeCommitState reports StatusActive.
     */
    Status getStatus()
    {
        debug("getStatus");
        return state.getStatus();
    }

    static final byte[] digits = {
        (byte)('0'), (byte)('1'), (byte)('2'), (byte)('3'),
        (byte)('4'), (byte)('5'), (byte)('6'), (byte)('7'), 
        (byte)('8'), (byte)('9'), (byte)('A'), (byte)('B'),
        (byte)('C'), (byte)('D'), (byte)('E'), (byte)('F')
    };

    public RecoveryManager getRecoveryManager()
    {
        return factory.getRecoveryManager();
    }

    /**
     * A full commit with two committing resources goes Active, BeforeCommit, Preparing, Prepared,
     * Committing, Committed. Only the first transition is made under the lock, and each later step
     * is chosen by the state that is current at that moment.
     */
    void commit(boolean report_heuristics)
        throws HeuristicMixed,
            HeuristicHazard
    {
        try
        {
            synchronized(this)
            {
                debug("begin_commit");
                state.begin_commit(this);
            }
            try
            {
                while(!state.isTerminal())
                {
                    debug("process_commit");
                    state.process_commit(this);
                }
                debug("successful commit");
            }
            catch (TRANSACTION_ROLLEDBACK ex)
            {
                if (log.isDebugEnabled())
                    debug("transaction rolled back");
                // Any rollback raised during the steps forces rolled back before rethrowing,
                // whatever state the step left.
                state = rolledback_state;
                throw ex;
            }
            catch(HeuristicHazard ex)
            {
                // Heuristic outcomes leave the state unknown and are only thrown when the caller
                // asked for them. Otherwise commit returns normally.
                state = unknown_state;
                if (log.isDebugEnabled())
                    debug("heuristic hazard");
                if (report_heuristics)
                    throw ex;
            }
            catch(HeuristicMixed ex)
            {
                state = unknown_state;
                if (log.isDebugEnabled())
                    debug("heuristic mixed");
                // heuristics are only reported back to the user when asked for
                if (report_heuristics)
                    throw ex;
            }
            finally
            {
                // after_completion runs after the steps on every path, including failures, and
                // destroy runs last in the outer finally.
                debug("run_after_completion");
                run_after_completion();
            }
        }
        finally
        {
            destroy();
        }
    }

    /**
     * Active and marked-rollback transactions move to rolling back. Any other state makes
     * begin_rollback throw INVALID_TRANSACTION before the inner try, so the synchronizers are not
     * notified, but destroy still runs.
     */
    void rollback()
    {
        try
        {
            synchronized(this)
            {
                if (log.isDebugEnabled())
                    debug("begin_rollback");
                state.begin_rollback(this);
            }
            try
            {
                while(!state.isTerminal())
                {
                    debug("process_rollback");
                    state.process_rollback(this);
                }
            }
            catch(TRANSACTION_ROLLEDBACK ex)
            {
                debug("transaction rolled back");
                state = rolledback_state;
                throw ex;
            }
            finally
            {
                debug("run_after_completion");
                run_after_completion();
            }
        }
        catch (ThreadDeath ex)
        {
            throw ex;
        }
        finally
        {
            destroy();
        }
    }

    /**
     * Each synchronizer receives the status current after completion, such as StatusCommitted or
     * StatusRolledBack. OBJECT_NOT_EXIST is ignored and other SystemExceptions are logged, so one
     * failure does not stop the rest.
     */
    private void run_after_completion()
    {
        List syncs = synchronizers;
        if (synchronizers == null)
            return;
        for (int i = 0; i < syncs.size(); i ++)
        {
            Synchronization sync = (Synchronization)syncs.get(i);
            try{
                SynchronizationOperations so = 
                    (SynchronizationOperations)sync;
                so.after_completion(getStatus());
             }
            catch(SystemException ex)
                {
                if (ex instanceof OBJECT_NOT_EXIST)
                    ; // ignore
                else
                    log.error("run_after_completion", ex);
                }
        }
    }

    /**
     * Dispatches to the current state, so registering is only possible while active. A
     * marked-rollback transaction raises TRANSACTION_ROLLEDBACK and other states raise Inactive.
     */
    RecoveryCoordinator registerResource(Resource rr)
        throws Inactive
    {
        debug("registerResource");
        return state.registerResource(this, rr);
    }

    void registerSynchronization(Synchronization sync)
        throws Inactive
    {
        debug("registerSynchronization");
        state.registerSynchronization(this, sync);
    }

    void setRollbackOnly()
        throws Inactive
    {
        debug("setRollbackOnly");
        state.setRollbackOnly(this);
    }

    /**
     * Returns the id's hex digit bytes themselves, not a copy.
     */
    byte[] getByteArrayKey()
    {
        return otid.tid;
    }

    // ------------------------------------------------------------------------
    // Transaction ID stuff
    // ------------------------------------------------------------------------

    static final long begin = chooseXIDBase();

    /**
     * The base puts 16 bits of host address in the top of a long and the low 48 bits of the
     * current time in milliseconds below it. Ids from different hosts or process starts therefore
     * differ.
     */
    private static long chooseXIDBase()
    {
        Long base = (Long)AccessController.doPrivileged(
                        new PrivilegedAction() 
                        {
                            public Object run()
                            {
                                InetAddress addr;

                                try 
                                {
                                    addr = InetAddress.getByName(com.obnefen.eas.util.Util.getLocalHost());
                                } 
                                catch(UnknownHostException e) 
                                {
                                    return null;     // Hope for the best...
                                }

                                byte[] data = addr.getAddress();
                                if (data == null || data.length < 4) 
                                    return null;     // Hope for the best...

                                // The masks make each byte unsigned. Because ip is shifted by 48
                                // below, only its low 16 bits, which come from the last two
                                // address bytes, reach the result.
                                long ip = (((data[0] & 0xFF) << 24) | 
                                           ((data[1] & 0xFF) << 16) | 
                                           ((data[2] & 0xFF) << 8) | 
                                           ((data[3] & 0xFF) << 0));

                                return new Long((ip << 48) | (System.currentTimeMillis() & 0x0000FFFFFFFFFFFFL));
                            }
                        });

        // When the address cannot be obtained, a random value from 0 to 65534 fills the top 16
        // bits instead.
        return (base == null)
            ? (((long) (Math.random()*65535) << 48) | 
               (System.currentTimeMillis() & 0x0000FFFFFFFFFFFFL))
            : base.longValue();
    }

    /**
     * Shared by every instance and incremented under the lock of the class object, so concurrent
     * constructors never receive the same id.
     */
    static long next_id = begin;

    private void createTransactionID()
    {
        long id;

        synchronized(transactionClass)
        {
            id = next_id ++;
        }

        otid = new otid_t(32776, 
                          0,
                          longToHex(id));

        // Keeps the low 32 bits of the id as the hash code.
        hash = (int)id;
    }

    /**
     * First counts the hex digits needed, then fills them from the right using the digits table.
     * For example, 255 becomes FF, and 0 still gives one digit, 0. The unsigned shift makes a
     * negative value use 16 digits and still terminate.
     */
    static byte[] longToHex(long value)
    {
        int length = 0;
        long v = value;

        do  
        {
            v >>>= 4;
            length ++;
        }
        while(v != 0);

        byte[] buf = new byte[length];
        do 
        {
            length --;
            buf[length] = digits[(int)(value & 15)];
            value >>>= 4;
        }
        while(value != 0 && length > 0);

        return buf;
    }

    public String toString()
    {
        return getTransactionName() + ";" + state;
    }

    /**
     * Prints the id relative to the base, so the first transaction of a process is TX#0. A
     * 16-digit id whose top bit is set does not fit parseLong, and the raw hex is printed instead.
     */
    String getTransactionName()
    {
        try
        {
            long id = Long.parseLong(new String(otid.tid), 16);
            return "TX#" + (id - begin);
        }
        catch (NumberFormatException ex2)
        {
            return "TX " + new String(otid.tid);
        }

    }

    public int hashCode()
    {
        return hash;
    }

    private TransIdentity identity;
    private PropagationContext context;

    static TransIdentity[] no_parents = new TransIdentity[0];
    static Any server_info = null;

    static Class transactionClass;
    /**
     * Resolves the class object once. It serves as the lock for the id counter and as the log
     * category name.
     */
    static
    {
        Class clazz = transactionClass;
        if (clazz == null)
        {
            try
            {
                clazz = Class.forName("com.obnefen.eas.jts.TransactionImpl");
            }
            catch (ClassNotFoundException ex2)
            {
                throw new NoClassDefFoundError(ex2.getMessage());
            }
            transactionClass = clazz;
        }
        log = Category.getInstance(clazz.getName());
    }

    /**
     * Built on first use and cached, combining the coordinator and terminator references with the
     * transaction id.
     */
    TransIdentity getIdentity()
    {
        if (identity != null)
            return identity;

        identity = new TransIdentity
            (coor.getObject(),
             term.getObject(),
             otid);

        return identity;
    }

    PropagationContext getContext()
    {
        if (context != null)
            return context;

        // server_info is static, so it is built once from the first transaction's ORB with this
        // server's load factor, name and domain, and then shared by every later context.
        if (server_info == null)
        {
            ClusteredServerInfo cluster_info =
                new ClusteredServerInfo
                (com.obnefen.eas.util.Util.getLoadFactor(),
                 com.obnefen.eas.util.Util.getServerName(),
                 com.obnefen.eas.util.Util.getDomainName());

            server_info = factory.getORB().create_any();
            ClusteredServerInfoHelper.insert(server_info, cluster_info);
        }

        // Cached after the first call. It carries the timeout in seconds and no parents,
        // describing a top-level transaction.
        context = new PropagationContext 
            (timeout,
             getIdentity(),
             no_parents,
             server_info);

        return context;
    }
}
