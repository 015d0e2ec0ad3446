package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.rmi.PortableRemoteObjectExt;
import com.obnefen.eas.api.rmi.PortableRemoteObjectState;
import com.obnefen.util.Command;
import com.obnefen.util.SharedQueue2;
import com.obnefen.util.ThreadPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * Thread pool whose workers take commands from one shared queue. A pool created with a non-empty
 * name is also registered in a static table, so getPoolByName can find it.
 */
public class DefaultThreadPool
    implements ThreadPool
{

    static Category     log                     = Category.getInstance(DefaultThreadPool.class.getName());
    static double       CURRENT_LOAD_WARN_LIMIT = 0.95;
    /**
     * This text is used in the load warnings and must stay in step with CURRENT_LOAD_WARN_LIMIT.
     */
    static String       logString               = "95%";

    /**
     * This table is shared by all pools. This class never removes an entry, and a later pool with
     * the same name replaces the earlier one.
     */
    static Hashtable    namedPools              = new Hashtable();

    /**
     * The queue of jobs waiting to be executed.
     */
    protected SharedQueue2 queue;
    protected String       poolName;

    /**
     * Maximum number of worker threads the pool starts on its own. <br>
     * Workers returning to the pool while the count exceeds this limit are terminated.
     */
    protected int          maxThreadCount;
    /**
     * Counts the threads running the work loop, including a caller of run(). It is changed only
     * while holding the pool's lock.
     */
    protected int          currentWorkerCount      = 0;
    /**
     * Counts the workers blocked waiting for a command. executeLater reads it to decide whether a
     * new worker is needed.
     */
    protected int          inactiveWorkerCount     = 0;
    /**
     * Ratio of workers to the maximum; for example, 38 workers of 40 gives 0.95.
     */
    protected double       currentLoadLimit;

    /**
     * Blocks for one command to arrive in the incoming queue.
     */
    private Command dequeueCommand()
    {
        // The worker counts as inactive only while it is blocked in dequeue. The finally block
        // undoes the increment even if dequeue throws, so the count stays balanced.
        try
        {
            synchronized (this)
            {
                ++inactiveWorkerCount;
            }
            return (Command)queue.dequeue();
        }
        finally
        {
            synchronized (this)
            {
                --inactiveWorkerCount;
            }
        }
    }

    /**
     * Creates a thread pool with a maximum of maxThreadCount threads, executing
     * commands queued with <CODE>executeLater</CODE> methods.
     */
    public DefaultThreadPool(int maxThreadCount, String name)
    {
        poolName = name;
        queue = new SharedQueue2();
        this.maxThreadCount = maxThreadCount;
        if (name != null && name.length() > 0)
        {
            namedPools.put(name, this);
        }
    }

    /**
     * Sets the max thread pool size
     * 
     * @param size the size
     */
    public void setMaxThreadCount(int size)
    {
        synchronized (this)
        {
            maxThreadCount = size;
            // Lowering the maximum stops no running worker. Each surplus worker exits in
            // run(Worker) when it next finishes a job.
            calculateCurrentLoadLimit();
        }
    }

    /**
     * Spawns a new worker thread unless the pool is at its maximum size.
     */
    synchronized void startOneWorker()
    {
        // The check and the increment happen under the same lock, so two concurrent callers cannot
        // both pass the limit.
        if (currentWorkerCount < maxThreadCount)
        {
            Thread worker = createWorker();
            worker.start();
            ++currentWorkerCount;
            calculateCurrentLoadLimit();
        }
    }

    /**
     * Runs the pool's work loop in the calling thread, which is counted as a
     * worker and keeps executing queued commands.
     */
    public void run()
    {
        synchronized (this)
        {
            // The calling thread is counted but passes no Worker, so it is never retired and its
            // rmi state is not checked. It leaves the loop only through a thrown error.
            ++currentWorkerCount;
            calculateCurrentLoadLimit();
        }
        run(null);
    }

    /**
     * Returns number of jobs waiting to be executed by the pool.
     */
    public int pendingSize()
    {
        return queue.size();
    }

    /**
     * Workers created at or before this time are terminated when they return
     * to the pool.
     */
    private static long killWorkersBefore = 0;

    /**
     * Retires every worker of every pool created up to now, because this field is static. Each
     * worker exits after its next finished job, and executeLater starts new ones as needed.
     */
    public static void markExpireWorkersBefore()
    {
        killWorkersBefore = System.currentTimeMillis();
    }

    /**
     * Work loop for one thread; w is null when the loop is entered through run().
     */
    public void run(Worker w)
    {
        for (;;)
        {
            performWork();
            if (w != null)
            {
                synchronized (this)
                {
                    // Retirement is checked only after a job finishes. An idle worker blocked in
                    // dequeue is not retired until it receives a command.
                    if (currentWorkerCount > maxThreadCount ||
                            w.instantiationTime <= killWorkersBefore)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Thread " + w.name + " exiting");
                        }
                        --currentWorkerCount;
                        calculateCurrentLoadLimit();
                        return;
                    }

                    // A worker staying in the pool must not carry rmi state into its next job.
                    for (;;)
                    {
                        // Pops states until the stack is empty, which popState signals with
                        // IllegalStateException. Each leftover state is logged and discarded.
                        try
                        {
                            PortableRemoteObjectState state =
                                PortableRemoteObjectExt.popState();
                            String stateName = "(unknown)";
                            try
                            {
                                // If name could not be found -- there will be an exception
                                Method getNameMeth =
                                    state.getClass().getMethod("getName", null);
                                stateName = (String)getNameMeth.invoke(state, null);
                            }
                            catch (Exception ignored)
                            {
                            }
                            log
                                .warn("Worker thread "
                                        + w.name
                                        + " was returned to pool with a non-blank rmi state: "
                                        + stateName);
                        }
                        catch (IllegalStateException ignored)
                        {
                            break; // exit loop; good state
                        }
                    }
                }
            }
        }
    }

    public void performWork()
    {
        Command cmd;
        cmd = dequeueCommand();
        try
        {
            // A null command throws NullPointerException here, and that is logged like any other
            // failure.
            cmd.execute();
        }
        catch (ThreadDeath td)
        {
            // The thread is leaving the pool, so it is uncounted before ThreadDeath is rethrown.
            // Any other throwable is logged and the worker keeps running.
            synchronized (this)
            {
                --currentWorkerCount;
                calculateCurrentLoadLimit();
            }
            throw td;
        }
        catch (Throwable t)
        {
            log.error("exception in worker thread, threadpool \"" + poolName + "\"", t);
        }
    }

    /**
     * Thread that execute command from an associated thread pool.
     */
    protected static class Worker
        extends Thread
    {
        String                 name;
        long                   instantiationTime;
        final DefaultThreadPool threadPool;

        Worker(DefaultThreadPool threadPool, String name)
        {
            super(name);
            this.threadPool = threadPool;
            this.name = name;
            // Compared with killWorkersBefore. A worker created in the same millisecond as the
            // mark is also retired.
            this.instantiationTime = System.currentTimeMillis();
            // Daemon workers do not keep the JVM alive.
            setDaemon(true);
            if (log.isDebugEnabled())
            {
                log.debug("Thread " + name + " starting");
            }
        }

        public void run()
        {
            threadPool.run(this);
        }
    }

    /**
     * Suffix for worker names, such as "DefaultTP:0" and then "DefaultTP:1". It is incremented
     * only under the pool lock.
     */
    int thread_id       = 0;

    static Timer timer;

    protected Worker createWorker()
    {
        synchronized (this)
        {
            // Clear the rmi state while the worker is created, then restore it.
            ArrayList tmpStack = new ArrayList();
            for (;;)
            {
                try
                {
                    tmpStack.add(PortableRemoteObjectExt.popState());
                }
                catch (IllegalStateException e)
                {
                    break;
                }
            }
            Worker result = new Worker(this, poolName + ":" + thread_id++);
            // States are pushed back in reverse order of popping, so the stack ends up exactly as
            // it was found.
            for (int i = tmpStack.size() - 1; i >= 0; --i)
            {
                PortableRemoteObjectExt.pushState((PortableRemoteObjectState)tmpStack.get(i));
            }
            return result;
        }
    }

    /**
     * Queues a command, starting a new worker if no idle one took it.
     */
    public void executeLater(Command command)
    {
        queue.enqueue(command);
        // At the maximum, startOneWorker does nothing. The command is still queued and waits for a
        // busy worker to finish. (An idle worker that was handed a command still counts as idle
        // until it wakes, so inactiveWorkerCount can't tell.)
        if (pendingSize() > 0)
        {
            startOneWorker();
        }
    }

    protected void calculateCurrentLoadLimit()
    {
        double oldload = currentLoadLimit;
        // The cast avoids integer division. 38/40 = 0.95 does not exceed the limit; 39/40 = 0.975
        // does.
        currentLoadLimit = (double)currentWorkerCount / maxThreadCount;
        // Warns only when the limit is crossed in either direction, not on every change.
        if (currentLoadLimit > CURRENT_LOAD_WARN_LIMIT && oldload <= CURRENT_LOAD_WARN_LIMIT)
        {
            log.warn("Load exceeded " + logString + " for threadpool \"" + poolName + "\"");
        }
        else if (currentLoadLimit <= CURRENT_LOAD_WARN_LIMIT && oldload > CURRENT_LOAD_WARN_LIMIT)
        {
            log.warn("load below " + logString + " for threadpool \"" + poolName + "\"");
        }
    }

    public int getJobsInQueueCount()
    {
        return queue.size();
    }

    public int getCurrentThreadCount()
    {
        return currentWorkerCount;
    }

    public int getCurrentInactiveThreadCount()
    {
        return inactiveWorkerCount;
    }

    public int getMaxThreadCount()
    {
        return maxThreadCount;
    }

    /**
     * One daemon Timer, created on first use, serves all pools. When the time is due, the task
     * only queues the command here.
     */
    public TimerTask executeLater(Command command, Date when)
    {
        if (timer == null)
        {
            synchronized (DefaultThreadPool.class)
            {
                if (timer == null)
                {
                    timer = new Timer(true);
                }
            }
        }

        TimerTask result = new ThreadPoolTimerTask(this, command);
        timer.schedule(result, when);

        return result;
    }

    static class ThreadPoolTimerTask
        extends TimerTask
    {
        ThreadPool pool;
        Command    cmd;

        ThreadPoolTimerTask(ThreadPool p, Command c)
        {
            pool = p;
            cmd = c;
        }

        public void run()
        {
            ThreadPool p = pool;
            Command c = cmd;

            if ((c != null) && (p != null))
            {
                p.executeLater(c);
            }
            // The references are dropped after running or after a successful cancel. A second run
            // then sees nulls and does nothing.
            pool = null;
            cmd = null;
        }

        public boolean cancel()
        {
            boolean ret = super.cancel();

            if (ret)
            {
                pool = null;
                cmd = null;
            }

            return ret;
        }

    }

    /**
     * Returns the ThreadPool registered with this name, or null if no pool
     * exists with this name
     * 
     * @param thePoolName the name
     * @return the thread pool
     */
    public static ThreadPool getPoolByName(String thePoolName)
    {
        // Returns null for an unknown name. Only pools created with a non-empty name are
        // registered.
        return (ThreadPool)namedPools.get(thePoolName);
    }
}
