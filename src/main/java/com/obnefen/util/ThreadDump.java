/*
 * Builds a text thread dump from the platform ThreadMXBean and feeds it line by line to a Sink.
 * The public overloads supply that Sink either as a list collector or as a writer-and-logger pair.
 * Each thread gets a blank line, then a header with its name, state, id, any lock it waits for and
 * that lock's owner, then its stack frames. A header line and a done line surround the whole dump.
 */
package com.obnefen.util;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The per-thread frame depth comes from the system property
 * obnefen.threaddumpserver.maxstackdepth, read once at class load, with a default of 25.
 */
public class ThreadDump
{
    //-----------------------------------------------------------------
    // Static Data Members
    //-----------------------------------------------------------------
    
    private static final int maxStackDepth = Integer.getInteger("obnefen.threaddumpserver.maxstackdepth", 25).intValue();


    //-----------------------------------------------------------------
    // Interface
    //-----------------------------------------------------------------

    /**
     * Creates a thread dump and returns it as a list of strings.
     */
    public static List dumpThreads() 
    {
        final List list = new ArrayList();
        dumpThreads(new Sink()
        {
            public void add(String line)
            {
                list.add(line);
            }
        });

        return list;
    }
    
    /**
     * Each line goes to pw, to log at info level, or to both. A null argument is skipped, so
     * passing both as null only walks the threads.
     */
    public static void dumpThreads(final PrintWriter pw, final Category log)
    {
        dumpThreads(new Sink()
        {
            public void add(String line)
            {
                if(pw != null)
                    pw.println(line);
                if(log != null)
                    log.info(line);
            }
        });
    }
    
    public static void dumpThreads(Sink sink)
    {
        sink.add("Acme ThreadDump: Full thread dump " + System.getProperty("java.vm.name"));

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] allThreadIds       = threadMXBean.getAllThreadIds();
        // Threads that ended between the two calls come back as null entries and are skipped
        // below.
        ThreadInfo[] threadInfo   = threadMXBean.getThreadInfo( allThreadIds, maxStackDepth );

        for( int i=0; i<threadInfo.length; i++ ) 
        {
            ThreadInfo info = threadInfo[i];
            if( info == null )
                continue;
            sink.add("");
            String state = info.getThreadState().toString();
            String lockName = info.getLockName();
            String waitingFor = "";
            
            if( lockName != null ) {
                waitingFor = " Waiting for " + lockName;

                long lockOwnerId = info.getLockOwnerId();

                // getLockOwnerId gives -1 when no thread owns the lock, so the holder is shown
                // only when it is known. Example: a thread blocked on a lock held by thread 7 gets
                // " Waiting for <lock> held by 7".
                if( lockOwnerId != -1 )
                    waitingFor += " held by " + lockOwnerId;
            } 

            sink.add("\"" + info.getThreadName() + "\" " + state + " tid=" + info.getThreadId() + waitingFor );

            // getThreadInfo has already cut this array to at most maxStackDepth frames. Each frame
            // is indented four spaces.
            for( int j=0; j<info.getStackTrace().length; j++ )
            {
                StackTraceElement ste = info.getStackTrace()[j];
                sink.add("    " + ste.toString());
            }      
        }

        // The closing marker is placed between blank lines.
        sink.add("");
        sink.add("Acme ThreadDump: Full thread dump done!");
        sink.add("");
    }

    private static interface Sink
    {
        void add(String line);
    }
}
