package com.obnefen.eas.web.metamodel.impl;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class JSPErrorAppender extends AppenderSkeleton {

    /**
     * Level.FATAL.toInt() is 50000, and only index 40000 (ERROR) is ever used.
     */
    int[] priorityCounts = new int[Level.FATAL.toInt()];
    CharArrayWriter writer = new CharArrayWriter();
    PrintWriter out = new PrintWriter(writer);
    String threadname;

    public JSPErrorAppender(String threadname) {
        this.threadname = threadname;
    }

    /**
     * Get the logged error text
     */
    public String getErrorText() {
        // Flushes first, so text printed since the last read is included.
        out.flush();
        return writer.toString();
    }

    public int getErrorCount() {
        return priorityCounts[Level.ERROR.toInt()];
    }

    public void append(LoggingEvent event) {

        int priority = event.getLevel().toInt();
        if (priority == Level.ERROR.toInt()) {
            // Counts only events from the thread named at construction, so errors from other
            // threads on a shared category are ignored.
            if (threadname.equals(event.getThreadName())) {
                priorityCounts[priority]++;
                out.println(event.getRenderedMessage());
            }
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
