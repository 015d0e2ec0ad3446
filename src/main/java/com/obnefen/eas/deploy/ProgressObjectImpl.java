/*
 * Tracks one deployment operation as a state that starts RUNNING and ends COMPLETED or FAILED.
 * setTask starts a daemon thread that attaches an ErrorAppender to the root category, runs the
 * task, detaches the appender, and marks completion if nothing has failed. It then sends one
 * ProgressEvent to each listener registered at that moment. The state, message and listener list
 * are guarded by this object's monitor, and getDeploymentStatus copies state and message under it,
 * so a Status never changes after it is built.
 */
package com.obnefen.eas.deploy;

import java.util.ArrayList;
import java.util.Iterator;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.OperationUnsupportedException;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The progress of one deployment operation. The task given to setTask runs on a thread of its own;
 * the operation has failed when the task throws or logs an error on that thread.
 */
public class ProgressObjectImpl implements ProgressObject
{
    protected CommandType command;
    protected TargetModuleID[] targetModuleIDs;
    /**
     * RUNNING from construction on, even before setTask; only fail and the task thread change it.
     */
    protected StateType state = StateType.RUNNING;
    protected String message = "";
    protected Thread taskThread;
    protected ArrayList listeners = new ArrayList();

    public ProgressObjectImpl(CommandType command, TargetModuleID[] targetModuleIDs)
    {
        this.command = command;
        this.targetModuleIDs = targetModuleIDs;
    }

    /**
     * Starts the task.
     */
    public void setTask(final Runnable task)
    {
        taskThread = new Thread("JSR-88 " + command)
        {
            public void run()
            {
                // The appender is tied to this very thread, so log events that other threads raise
                // during the task are ignored.
                ErrorAppender errors = new ErrorAppender(this);
                // Attached to the root category, so error events from categories that pass them up
                // to the root reach it.
                Category.getRoot().addAppender(errors);
                try
                {
                    task.run();
                }
                catch (Throwable t)
                {
                    // Any Throwable, Errors included, marks the operation FAILED with t.toString()
                    // as its message.
                    fail(t.toString());
                }
                finally
                {
                    // Removed in finally, so the appender never outlives the task, even when the
                    // task throws.
                    Category.getRoot().removeAppender(errors);
                }
                synchronized (ProgressObjectImpl.this)
                {
                    // Only a RUNNING state moves to COMPLETED, so a failure recorded by a thrown
                    // or logged error is kept.
                    if (state == StateType.RUNNING)
                    {
                        state = StateType.COMPLETED;
                    }
                }
                // Runs once per task, after the final state is set, and outside the lock so that
                // listeners may call back into this object.
                fireEvent();
            }
        };
        // A daemon thread, so a running deployment does not keep the JVM alive.
        taskThread.setDaemon(true);
        taskThread.start();
    }

    protected synchronized void fail(String reason)
    {
        // Each call overwrites the message, so after several errors the reason from the last call
        // is kept.
        state = StateType.FAILED;
        message = reason;
    }

    public synchronized boolean isFailed()
    {
        return state == StateType.FAILED;
    }

    public synchronized void setTargetModuleIDs(TargetModuleID[] targetModuleIDs)
    {
        this.targetModuleIDs = targetModuleIDs;
    }

    public DeploymentStatus getDeploymentStatus()
    {
        // A new snapshot on each call, so callers see the state at the moment of the call.
        return new Status();
    }

    public synchronized TargetModuleID[] getResultTargetModuleIDs()
    {
        return targetModuleIDs;
    }

    public ClientConfiguration getClientConfiguration(TargetModuleID id)
    {
        return null;
    }

    public boolean isCancelSupported()
    {
        return false;
    }

    public void cancel() throws OperationUnsupportedException
    {
        throw new OperationUnsupportedException("Not supported");
    }

    public boolean isStopSupported()
    {
        return false;
    }

    public void stop() throws OperationUnsupportedException
    {
        throw new OperationUnsupportedException("Not supported");
    }

    public synchronized void addProgressListener(ProgressListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeProgressListener(ProgressListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireEvent()
    {
        ArrayList copy;
        synchronized (this)
        {
            // Listeners are copied under the lock, so they can be added or removed while
            // notification runs, and the handlers run without holding the lock.
            copy = new ArrayList(listeners);
        }
        for (Iterator i = copy.iterator(); i.hasNext();)
        {
            ((ProgressListener) i.next()).handleProgressEvent(new ProgressEvent(this, null, getDeploymentStatus()));
        }
    }

    /**
     * A snapshot of the state.
     */
    class Status implements DeploymentStatus
    {
        StateType state;
        String message;

        Status()
        {
            synchronized (ProgressObjectImpl.this)
            {
                state = ProgressObjectImpl.this.state;
                message = ProgressObjectImpl.this.message;
            }
        }

        public StateType getState()
        {
            return state;
        }

        public CommandType getCommand()
        {
            return command;
        }

        public ActionType getAction()
        {
            return ActionType.EXECUTE;
        }

        public String getMessage()
        {
            return message;
        }

        public boolean isCompleted()
        {
            return state == StateType.COMPLETED;
        }

        public boolean isFailed()
        {
            return state == StateType.FAILED;
        }

        public boolean isRunning()
        {
            return state == StateType.RUNNING;
        }
    }

    /**
     * Fails the operation on the first error logged by the task's thread.
     */
    class ErrorAppender extends AppenderSkeleton
    {
        Thread thread;

        ErrorAppender(Thread thread)
        {
            this.thread = thread;
        }

        protected void append(LoggingEvent event)
        {
            // isGreaterOrEqual(ERROR) also counts FATAL events; events at lower levels or from
            // other threads do not fail the operation.
            if (Thread.currentThread() == thread && event.getLevel().isGreaterOrEqual(Level.ERROR))
            {
                fail(String.valueOf(event.getMessage()));
            }
        }

        public boolean requiresLayout()
        {
            // No layout is needed because the raw message is taken through String.valueOf, which
            // turns a null message into "null".
            return false;
        }

        public void close()
        {
        }
    }
}
