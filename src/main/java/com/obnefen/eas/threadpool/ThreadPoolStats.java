/*
 * Keeps four count statistics for one managed thread pool: queued jobs, active threads, maximum
 * threads and current threads. The constructor gives each one its name, unit and description, and
 * lists them in the inherited name and statistic arrays. update() reads fresh counts from the
 * ThreadPoolMO, so the statistics show the values from the most recent update call.
 */
package com.obnefen.eas.threadpool;

import com.obnefen.eas.api.management.servermodel.AbstractStats;
import com.obnefen.eas.api.management.util.CountStatisticImpl;
import com.obnefen.eas.api.management.util.StatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

public class ThreadPoolStats extends AbstractStats
{
    protected CountStatisticImpl jobsInQueue;
    protected CountStatisticImpl activeThreads;
    protected CountStatisticImpl currentThreads;
    protected CountStatisticImpl maxThreads;
    protected ThreadPoolMO threadPoolMO;
    protected long creationTime;

    public ThreadPoolStats(ThreadPoolMO threadPoolMO)
    {
        this.threadPoolMO = threadPoolMO;
        this.creationTime = System.currentTimeMillis();

        jobsInQueue = new CountStatisticImpl();
        ((StatisticImpl)jobsInQueue).setName("JobsInQueue");
        ((StatisticImpl)jobsInQueue).setUnit("");
        ((StatisticImpl)jobsInQueue).setDescription("Jobs in Thread pool queue");

        activeThreads = new CountStatisticImpl();
        ((StatisticImpl)activeThreads).setName("ActiveThreads");
        ((StatisticImpl)activeThreads).setUnit("");
        ((StatisticImpl)activeThreads).setDescription("Number of threads executing jobs");

        maxThreads = new CountStatisticImpl();
        ((StatisticImpl)maxThreads).setName("MaxThreads");
        ((StatisticImpl)maxThreads).setUnit("");
        ((StatisticImpl)maxThreads).setDescription("Max number of threads in pool");

        currentThreads = new CountStatisticImpl();
        ((StatisticImpl)currentThreads).setName("CurrentThreads");
        ((StatisticImpl)currentThreads).setUnit("");
        ((StatisticImpl)currentThreads).setDescription("Thread pool size");

        // The two arrays are parallel: the name at each index must belong to the statistic at the
        // same index, so a new statistic has to go into both at the same position.
        statisticNames = new String[] { "JobsInQueue", "ActiveThreads", "MaxThreads", "CurrentThreads" };
        statistics = new Statistic[] { jobsInQueue, activeThreads, maxThreads, currentThreads };
    }

    public CountStatistic getJobsInQueue()
    {
        return jobsInQueue;
    }

    public CountStatistic getActiveThreads()
    {
        return activeThreads;
    }

    public CountStatistic getMaxThreads()
    {
        return maxThreads;
    }

    public CountStatistic getCurrentThreads()
    {
        return currentThreads;
    }

    public void update()
    {
        jobsInQueue.update(threadPoolMO.getJobsInQueueCount());
        // Active threads are derived as total minus idle: a pool with 10 threads, 3 of them
        // waiting for a job, reports 7.
        activeThreads.update(threadPoolMO.getThreadCount() - threadPoolMO.getInactiveThreadCount());
        maxThreads.update(threadPoolMO.getMaxThreadCount());
        currentThreads.update(threadPoolMO.getThreadCount());
    }

}
