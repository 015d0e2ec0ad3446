/*
 * Runs Command jobs on one daemon thread at absolute times kept in a PriorityMap under a due time
 * and a unique key. schedule adds jobs and wakes the thread when needed; the thread waits on its
 * own monitor until the next due time, then runs each job whose time has passed.
 */
package com.obnefen.util;

public class TimerMap extends Thread
{
    static TimerMap sharedInstance;
    
    PriorityMap map;
    
    public TimerMap(String name)
    {
        super(name);
        setDaemon(true);
        map = new PriorityMap();
        start();
    }
   
    /**
     * Lazily creates one shared timer; the static lock keeps concurrent first callers from
     * creating two.
     */
    public static synchronized TimerMap sharedTimer()
    {
        if(sharedInstance == null)
        {
            sharedInstance = new TimerMap("shared timer");
        }
        return sharedInstance;
    }
    
    public void run()
    {
        Long nextTimeoutLong = (Long) map.firstKey();
        
        while(true)
        {
            if(isInterrupted())
            {
                return;
            }
            
            long nextTimeout =
                nextTimeoutLong == null ?
                    Long.MAX_VALUE :
                    nextTimeoutLong.longValue();
                    
            long now = System.currentTimeMillis();
            long howLong = nextTimeout - now;
            if(howLong > 0)
            {
                synchronized(this)
                {
                    try
                    {
                        // Rereading the head under this monitor keeps a wake-up from being lost,
                        // since schedule notifies under the same monitor. With an empty map the
                        // wait uses Long.MAX_VALUE and ends only on notify or interrupt; a head of
                        // 10500 at now 10000 waits 500 ms.
                        synchronized(map)
                        {
                            nextTimeoutLong = (Long) map.firstKey();
                        }
                        howLong = (nextTimeoutLong == null ? Long.MAX_VALUE : nextTimeoutLong.longValue())
                            - System.currentTimeMillis();
                        if(howLong > 0)
                        {
                            wait(howLong);
                        }
                    }
                    catch(InterruptedException ex)
                    {
                        return;
                    }
                }
                now = System.currentTimeMillis();
            }

            while(true)
            {
                if(isInterrupted())
                {
                    return;
                }
                
                Command job = null;
                
                // Due jobs are popped under the map lock and run outside it, so callers can
                // schedule meanwhile; now is not refreshed, so this pass runs only jobs due at the
                // captured time.
                synchronized(map)
                {
                    Long timeout = (Long) map.firstKey();
                    
                    if(timeout == null)
                    {
                        nextTimeoutLong = timeout;
                        break;
                    }
                    
                    if(timeout.longValue() > now)
                    {
                        nextTimeoutLong = timeout;
                        break;
                    }
                    
                    job = (Command) map.removeFirst();
                }
                // Failures other than ThreadDeath are swallowed so one failing job does not stop
                // the timer thread.
                try
                {
                    job.execute();
                }
                catch(ThreadDeath ex)
                {
                    throw ex;
                }
                catch(Throwable ex)
                {
                    //do nothing
                }
            }
        }
    }
    
    /**
     * Schedules a job to be executed after the given timeout.
     * @param timeout milliseconds from now
     * @param uniqueKey a key for the job that should be unique for this timer. if
     * a job is already scheduled with this key it is canceled.
     * @return the job or null if no job was previously scheduled with the given key
     */
    public Command schedule(long timeout, Object uniqueKey, Command job)
    {
        long absTimeout = System.currentTimeMillis() + timeout;
        
        Long priKey = new Long(absTimeout);
        long mapsFirstTimeout = Long.MAX_VALUE;
        Command oldJob;
        
        synchronized(map)
        {
            oldJob = (Command) map.remove(uniqueKey);
            Long ll = (Long) map.firstKey();
            if(ll != null)
            {
                mapsFirstTimeout = ll.longValue();
            }
            map.put(priKey, uniqueKey, job);
        }
        // Wakes the thread only when the new job precedes the old head, e.g. new 3000 before head
        // 5000, or when the map was empty.
        if(absTimeout < mapsFirstTimeout)
        {
            synchronized(this)
            {
                notify();
            }
        }
        return oldJob;
    }
    
    /**
     * Removes without notifying; the thread later wakes at the old time, finds nothing due and
     * waits again.
     */
    public Command cancel(Object key)
    {
        return (Command) map.remove(key);
    }
    
    public void cancel()
    {
        this.interrupt();
    }
}
