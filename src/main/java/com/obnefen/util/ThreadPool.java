package com.obnefen.util;

import java.util.Date;
import java.util.TimerTask;

/** A thread pool.
 */
public interface ThreadPool
{
    /** Execute a command as soon as possible, possibly in a background thread. */
    void executeLater(Command command);
    
    /** Execute a command after a timeout, possibly in a background thread. The returned
     *  TimerTask can be used to cancel the execution if it has not yet taken place.
     */
    TimerTask executeLater(Command command, Date after);
        
    /** Trivial introspection */
    int getCurrentInactiveThreadCount();
    int getCurrentThreadCount();
    int pendingSize();
    int getMaxThreadCount();
    int getJobsInQueueCount(); 
    void setMaxThreadCount(int maxThreadCount);
    /**
     * ThreadPool does not extend Runnable, so an implementation must declare that itself to be
     * handed to a Thread.
     */
    void run();
    void performWork();
    
}
