/*
 * Runs one submitted unit of work on whichever thread calls execute. It moves the unit through the
 * states initial, accepted, started and completed, or rejected, and reports each move to the
 * optional WorkListener. A runtime exception thrown by the listener is logged and does not stop
 * the move. setState wakes threads blocked on this object, so waitForStart can hold the submitting
 * thread until the work starts or its deadline passes. accept must come before start, and execute0
 * calls start and complete itself. With an ExecutionContext, the thread's transaction is suspended
 * around the run and resumed afterwards.
 */
package com.obnefen.eas.connector.kernlet;

import com.obnefen.eas.api.comm.InvocationBlock;
import com.obnefen.util.Command;

import java.util.ArrayList;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

public class WorkUnit implements Command
{
    static Category log = Category.getInstance(WorkUnit.class);
    private Work work;
    private long startTimeout;
    private ExecutionContext ctx;
    private WorkListener listener;
    private long requestTime;
    private DefaultWorkManager manager;
    /**
     * Holds one of the STATE_ constants and changes only through setState, so every change wakes
     * waiters.
     */
    private int state;
    public static final int STATE_INITIAL = 0;
    public static final int STATE_ACCEPTED = 1;
    public static final int STATE_REJECTED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_COMPLETED = 4;
    /**
     * Set when start rejects the unit for a late start or when execute0 catches a failure; it is
     * then handed to the listener in the rejected or completed event.
     */
    private WorkException exception;
    private long startTime;
    /**
     * Taken from the thread that built the unit and installed as the context class loader for the
     * whole run.
     */
    private ClassLoader workClassLoader;
    /**
     * Holds the unit running on this thread, or null outside execute; execute restores the
     * previous value, so a nested execute on the same thread restores the outer unit.
     */
    final static ThreadLocal current = new ThreadLocal();
    /**
     * Invocation blocks whose beforeDelivery ran and whose afterDelivery has not yet removed them;
     * the list is created on first use.
     */
    private ArrayList unfinishedInvocationBlocks;

    static WorkUnit getCurrent()
    {
        return (WorkUnit) current.get();
    }

    public WorkUnit(DefaultWorkManager manager, Work work, long startTimeout, 
            ExecutionContext ctx, WorkListener listener)
    {
        this.manager = manager;
        this.work = work;
        this.startTimeout = startTimeout;
        this.ctx = ctx;
        this.listener = listener;
        // The request time is the baseline for both the start-timeout check and the start delay
        // reported to the listener.
        requestTime = System.currentTimeMillis();
        workClassLoader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * The time this WorkUnit was instantiated.
     */
    long getRequestTime()
    {
        return requestTime;
    }

    public void execute()
    {
        // The thread's own loader and unit are saved first, so the finally block can put both back
        // even if execute0 throws.
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        final WorkUnit savedWU = getCurrent();
        Thread.currentThread().setContextClassLoader(workClassLoader);
        try
        {
            current.set(this);
            execute0();
        }
        finally
        {
            current.set(savedWU);
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    /**
     * Requires a prior accept: otherwise start throws IllegalStateException, and complete in the
     * finally block throws again. If start rejects the unit, run is skipped and complete returns
     * without an event.
     */
    public void execute0()
    {
        // These flags tell a failure thrown by run (called but not returned) apart from one in the
        // surrounding steps.
        boolean did_call_run = false;
        boolean did_return_run = false;
        try
        {
            if (ctx == null)
            {
                start();
                if (getState() == STATE_STARTED)
                {
                    did_call_run = true;
                    try
                    {
                        ((Runnable) work).run();
                    }
                    finally
                    {
                        // Runs in a finally block, so blocks left unfinished are finished even
                        // when run throws.
                        finishDeliveries();
                    }
                    did_return_run = true;
                }
            }
            else
            {
                TransactionManager tm = manager.getTransactionManager();
                // Detaches any transaction the calling thread holds, so the work does not run
                // inside it; t is null when there is none.
                Transaction t = tm.suspend();
                try
                {
                    // The context timeout is in whole seconds, as the transaction manager takes
                    // it. An unset timeout (WorkManager.UNKNOWN, -1) becomes 0, the default.
                    tm.setTransactionTimeout(ctx.getTransactionTimeout() > 0 ? (int) ctx.getTransactionTimeout() : 0);
                    ctx.getXid();
                    start();
                    if (getState() == STATE_STARTED)
                    {
                        did_call_run = true;
                        try
                        {
                            ((Runnable) work).run();
                        }
                        finally
                        {
                            finishDeliveries();
                        }
                        did_return_run = true;
                    }
                }
                finally
                {
                    ctx.getXid();
                    if (t != null)
                    {
                        tm.resume(t);
                    }

                    // Resets the timeout so later transactions on this thread use the default
                    // again.
                    tm.setTransactionTimeout(0);
                }
            }
        }
        catch (Exception e)
        {
            // the exception may come from the work itself or from the
            // surrounding processing
            if (did_call_run && !did_return_run)
            {
                // with a listener the failure is reported through the
                // completed event, so only log it when debugging
                if (hasWorkListener())
                {
                    if (WorkUnit.log.isDebugEnabled())
                    {
                        WorkUnit.log
                                .error(
                                        work.getClass().getName()
                                                + ".run() throws exception",
                                        e);
                    }
                }
                else
                {
                    WorkUnit.log
                            .warn(
                                    work.getClass().getName()
                                            + ".run() throws exception",
                                    e);
                }
            }
            else
            {
                WorkUnit.log
                        .error("internal error in work processing", e);
            }

            // Example: run throws an IllegalArgumentException, so the flags are true and false;
            // the failure is logged as a run failure, wrapped here and reported by complete.
            // Errors are not caught, but complete still runs.
            exception = new WorkCompletedException("0", e);
        }
        finally
        {
            complete();
        }
    }

    private boolean hasWorkListener()
    {
        boolean flag = false;
        if (listener != null)
        {
            flag = true;
        }

        return flag;
    }

    /**
     * A rejected unit returns quietly because workRejected has already reported it; any other
     * state except started is a misuse.
     */
    private synchronized void complete()
    {
        if (getState() == STATE_REJECTED)
        {
            return;
        }

        if (getState() != STATE_STARTED)
        {
            throw new IllegalStateException("Cannot complete work unit");
        }

        try
        {
            if (listener != null)
            {
                listener.workCompleted(new WorkEvent(manager,
                        WorkEvent.WORK_COMPLETED, work, exception));
            }
        }
        catch (ThreadDeath d)
        {
            throw d;
        }
        catch (RuntimeException e)
        {
            WorkUnit.log.error("failed to notify WorkListener.workCompleted", e);
        }
        // This line is reached even when the listener threw a RuntimeException, so a failing
        // listener cannot block completion.
        setState(STATE_COMPLETED);
    }

    /**
     * Legal only from the initial state; the state becomes accepted after the listener is
     * notified.
     */
    public void accept()
    {
        if (getState() != STATE_INITIAL)
        {
            throw new IllegalStateException("Cannot accept work unit");
        }

        try
        {
            if (listener != null)
            {
                listener.workAccepted(new WorkEvent(manager,
                        WorkEvent.WORK_ACCEPTED, work, null));
            }
        }
        catch (ThreadDeath d)
        {
            throw d;
        }
        catch (RuntimeException e)
        {
            WorkUnit.log.error("failed to notify WorkListener.workAccepted", e);
        }
        setState(STATE_ACCEPTED);

    }

    /**
     * Example: startTimeout 5000, request at 1000 ms and start at 7000 ms gives 6000 > 5000, so
     * the unit is rejected. A startTimeout of zero or less turns the check off. A unit already
     * rejected by waitForStart returns here, and the caller then skips run.
     */
    public synchronized void start()
    {
        if (getState() == STATE_REJECTED)
        {
            return;
        }

        if (getState() != STATE_ACCEPTED)
        {
            throw new IllegalStateException("Cannot start work unit");
        }

        startTime = System.currentTimeMillis();
        if ((startTimeout > 0)
                && ((startTime - getRequestTime()) > startTimeout))
        {
            exception = new WorkRejectedException("1");
            try
            {
                if (listener != null)
                {
                    listener.workRejected(new WorkEvent(manager,
                            WorkEvent.WORK_REJECTED, work, exception));
                }
            }
            catch (ThreadDeath d)
            {
                throw d;
            }
            catch (RuntimeException e)
            {
                WorkUnit.log.error("failed to notify WorkListener.workRejected",
                        e);
            }
            setState(STATE_REJECTED);
        }
        else
        {
            try
            {
                if (listener != null)
                {
                    // The event carries the start delay, startTime minus requestTime.
                    listener.workStarted(new WorkEvent(manager,
                            WorkEvent.WORK_STARTED, work, null, startTime
                                    - requestTime));
                }
            }
            catch (ThreadDeath d)
            {
                throw d;
            }
            catch (RuntimeException e)
            {
                WorkUnit.log.error("failed to notify WorkListener.workStarted",
                        e);
            }
            setState(STATE_STARTED);
        }
    }

    /**
     * Legal from initial or accepted. The event carries the current exception field, which stays
     * null unless an earlier step set it.
     */
    void reject()
    {
        if ((getState() != STATE_ACCEPTED) && (getState() != STATE_INITIAL))
        {
            throw new IllegalStateException("Cannot reject work unit");
        }

        try
        {
            if (listener != null)
            {
                listener.workRejected(new WorkEvent(manager,
                        WorkEvent.WORK_REJECTED, work, exception));
            }
        }
        catch (ThreadDeath d)
        {
            throw d;
        }
        catch (RuntimeException e)
        {
            WorkUnit.log.error("failed to notify WorkListener.workRejected", e);
        }
        setState(STATE_REJECTED);
    }

    public WorkException getWorkException()
    {
        return exception;
    }

    /**
     * whenToFail is an absolute time in milliseconds. The method blocks while the unit is
     * accepted, waking on each state change. It throws WorkException if the manager is no longer
     * active, and it rejects the unit and throws if the deadline passes first. Interrupts are
     * ignored and the loop goes on.
     */
    public long waitForStart(long whenToFail) throws WorkException
    {
        while (getState() == STATE_ACCEPTED)
        {
            if (!manager.isActive())
            {
                throw new WorkException("0");
            }

            long now = System.currentTimeMillis();
            long waitUntilFailure = whenToFail - now;

            if (waitUntilFailure <= 0)
            {
                synchronized (this)
                {
                    // Checked again under the lock, since the executing thread may have started
                    // the unit after the loop test.
                    if (getState() == STATE_ACCEPTED)
                    {
                        reject();
                        throw new WorkRejectedException("1");
                    }

                    // The start already happened, so the delay measured by start is returned.
                    return startTime - requestTime;
                }
            }

            synchronized (this)
            {
                try
                {
                    // Checking and waiting under one lock means a notifyAll from setState cannot
                    // slip between the test and the wait.
                    if (getState() == STATE_ACCEPTED)
                    {
                        wait(waitUntilFailure);
                    }
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }

        // The state left accepted, either started, completed or rejected by start's own timeout,
        // so the time elapsed since the request is returned; a start-timeout rejection does not
        // throw here.
        return System.currentTimeMillis() - getRequestTime();
    }

    private synchronized void setState(int s)
    {
        state = s;
        // Wakes threads waiting in waitForStart.
        notifyAll();
    }

    private int getState()
    {
        return state;
    }

    void beforeDelivery(InvocationBlock block)
    {
        if (unfinishedInvocationBlocks == null)
        {
            unfinishedInvocationBlocks = new ArrayList();
        }
        // Adding the same block twice keeps two entries, and each afterDelivery removes one.
        unfinishedInvocationBlocks.add(block);
    }

    void afterDelivery(InvocationBlock block)
    {
        if (unfinishedInvocationBlocks == null)
        {
            // Thrown only if no beforeDelivery was ever called on this unit; removing a block that
            // is not in the list does nothing.
            throw new IllegalStateException("beforeDelivery not called");
        }

        unfinishedInvocationBlocks.remove(block);
    }

    private void finishDeliveries()
    {
        if (unfinishedInvocationBlocks == null)
        {
            return;
        }

        // Only blocks whose afterDelivery never ran are still listed; the list is not cleared
        // afterwards.
        for (int i = 0; i < unfinishedInvocationBlocks.size(); i++)
        {
            InvocationBlock block = (InvocationBlock) unfinishedInvocationBlocks
                    .get(i);
            block.finishedMarshallingReturnValue();
        }
    }
}
