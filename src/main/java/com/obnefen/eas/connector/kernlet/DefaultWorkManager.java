package com.obnefen.eas.connector.kernlet;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/** The DefaultWorkManager is the default implementation of a WorkManager.
    Work is executed on the thread pool of the owning kernlet, and is
    rejected while the kernlet is not active.
 */
public class DefaultWorkManager
    implements WorkManager
{
    static final Category log = Category.getInstance(DefaultWorkManager.class);
    private ConnectorArchitectureKernlet kernlet;

    /**
     * The kernlet decides activity and supplies the thread pool and transaction manager.
     */
    public DefaultWorkManager(ConnectorArchitectureKernlet ka)
    {
        kernlet = ka;
    }


    /**
     * Block and start a unit of work.
     * Method doWork accepts an instance of Work, with no execution context and
     * no WorkListener.
     *
     * @param work	Work instance
     * @exception WorkRejectedException	Indicates that the work instance was rejected
     * @exception WorkCompletedException	Indicates that the work instance was accepted,
     *					but that an error occurred during execution
     *
     */
    public void doWork(Work work)
        throws WorkException
    {
        // Long.MAX_VALUE means no start limit. doWork never waits for a start, because it runs in
        // the calling thread.
        doWork(work,Long.MAX_VALUE,null,null);
    }

    /**
     * Block and start a unit of work.
     * Method doWork accepts an instance of Work, an execution context and
     * a WorkListener
     *
     * @param work	Work instance
     * @param startTimeout	Time duration (in milliseconds) in which the Work instance must
     * start execution.
     * @param executionContext	execution context of the Work instance
     * @param workListener	WorkListener associated with the Work instance
     * @exception WorkRejectedException	Indicates that the work instance was rejected
     * @exception WorkCompletedException	Indicates that the work instance was accepted,
     *					but that an error occurred during execution
     *
     */
    public void doWork(Work work,
                       long startTimeout,
                       ExecutionContext executionContext,
                       WorkListener workListener)
        throws WorkException
    {
        // The WorkUnit is created before the active check, so a rejection goes through reject()
        // like any other.
        WorkUnit wu = new WorkUnit(this,work,startTimeout,executionContext,workListener);
        if(!isActive()) {
            wu.reject();
            throw new WorkRejectedException("connector deactivated");
        }
        wu.accept();
        wu.execute(); // Runs the work in the calling thread
        // Execution errors are kept by the WorkUnit and thrown only after execute returns.
        if(wu.getWorkException()!=null)
            throw wu.getWorkException();
    }


    /**
     * Start a unit of work.
     * Method startWork accepts an instance of Work, no execution context and
     * no WorkListener.  Method startWork calls
     * <CODE>startWork(work,Long.MAX_VALUE,null,null)</CODE>.
     *
     * @param work	Work instance
     * @return	  the result of waiting for the work to start
     * @exception WorkRejectedException	Indicates that the work instance was rejected
     * @exception WorkCompletedException	Indicates that the work instance was accepted,
     *					but that an error occurred during execution
     *
     */
    public long startWork(Work work)
        throws WorkException
    {
        return startWork(work,Long.MAX_VALUE,null,null);
    }

    /**
     * Start a unit of work.
     * Method startWork accepts an instance of Work, an execution context and
     * a WorkListener.
     *
     * @param work	Work instance
     * @param startTimeout	Time duration (in milliseconds) in which the Work instance must
     * start execution. 0 indicates that the work does not have to be waited for,
     * and Long.MAX_VALUE waits without limit. Negative values are rejected.
     * @param executionContext	execution context of the Work instance
     * @param workListener	WorkListener associated with the Work instance
     * @return	  the result of waiting for the work to start, or -1 when startTimeout is 0
     * @exception WorkRejectedException	Indicates that the work instance was rejected.
     * @exception WorkCompletedException	Indicates that the work instance was accepted,
     * but that an error occurred during execution
     */
    public long startWork(Work work,
                          long startTimeout,
                          ExecutionContext executionContext,
                          WorkListener workListener)
        throws WorkException
    {
        /** Create a work object. If it gets rejected, throw an exception and do not return */
        WorkUnit wu = new WorkUnit(this,work,startTimeout,executionContext,workListener);
        // The active check comes first. Both refusals call reject() before throwing.
        if(!isActive()) {
            wu.reject();
            throw new WorkRejectedException("connector deactivated");
        }
        if(startTimeout<0) {
            wu.reject();
            throw new WorkRejectedException("0");
        }
        // Accepted before it is queued, so acceptance always precedes execution on a pool thread.
        wu.accept();
        // The three branches differ only in waiting. With 0 nothing is waited for and -1 is
        // returned; otherwise the result of waitForStart is returned.
        if(startTimeout==0) {
            kernlet.getThreadPool().executeLater(wu);
            return -1;
        }
        else if (startTimeout==Long.MAX_VALUE) {  /** Unlimited wait */
            kernlet.getThreadPool().executeLater(wu);
            return wu.waitForStart(Long.MAX_VALUE);
        }
        else {
            kernlet.getThreadPool().executeLater(wu);
            return wu.waitForStart(startTimeout);
        }
    }


    /**
     * Schedule a unit of work, scheduleWork accepts an instance of Work, no
     * execution context and no WorkListener. Method scheduleWork
     *  calls <CODE>scheduleWork(work,Long.MAX_VALUE,null,null)</CODE>.
     *
     * @param work	Work instance
     * @exception WorkRejectedException	Indicates that the work instance was rejected
     */
    public void scheduleWork(Work work)
        throws WorkException
    {
        scheduleWork(work,Long.MAX_VALUE,null,null);
    }

    /**
     * Schedule a unit of work, scheduleWork accepts an instance of Work, an execution context and
     * a WorkListener
     *
     * @param work	Work instance
     * @param startTimeout	Time duration (in milliseconds) in which the Work instance must
     * start execution. Negative values are rejected.
     * @param executionContext	execution context of the Work instance
     * @param workListener	WorkListener associated with the Work instance
     * @exception WorkRejectedException	Indicates that the work instance was rejected.
     */
    public void scheduleWork(Work work,
                             long startTimeout,
                             ExecutionContext executionContext,
                             WorkListener workListener)
        throws WorkException
    {
        WorkUnit wu = new WorkUnit(this,work,startTimeout,executionContext,workListener);
        if(!isActive()) {
            wu.reject();
            throw new WorkRejectedException("connector deactivated");
        }
        if(startTimeout<0) {
            wu.reject();
            throw new WorkRejectedException("0");
        }
        // Accepted before it is queued, as in startWork. scheduleWork never waits for the work to
        // start.
        wu.accept();
        /** We always delegate scheduleWork to the thread pool. */
        kernlet.getThreadPool().executeLater(wu);
        return;
    }
    /**
     * Every submission checks this at submit time only; work already queued is not withdrawn.
     */
    public boolean isActive()
    {
        return kernlet.isActive();
    }
    public TransactionManager getTransactionManager()
    {
        return kernlet.getComponentTransactionManager();
    }
}
