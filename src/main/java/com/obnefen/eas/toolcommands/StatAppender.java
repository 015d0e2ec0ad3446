/*
 * Log4j appender that stores no messages, only a running count of events per priority, readable
 * through getLogCount.
 */
package com.obnefen.eas.toolcommands;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class StatAppender extends AppenderSkeleton {
    
    /**
     * Sized by FATAL's integer value so each standard level's int, such as ERROR's, is a direct
     * index.
     */
    int [] priorityCounts = new int[Priority.FATAL.toInt()+1];
    
    public int getLogCount(Priority priority) {
        return priorityCounts[priority.toInt()];
    }
    
    public void append(LoggingEvent event) {
        int priority = ((Priority)event.getLevel()).toInt();
        priorityCounts[priority]++;
    }

    public void close() {

    }

    public boolean requiresLayout() {
        return false;
    }
}
