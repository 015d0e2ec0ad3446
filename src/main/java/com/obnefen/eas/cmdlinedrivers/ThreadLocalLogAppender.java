/*
 * Log4j appender that counts events per level and echoes their rendered messages to stdOut, but
 * only for events logged on the thread whose name it was given; all others are ignored.
 */
package com.obnefen.eas.cmdlinedrivers;

import java.io.PrintWriter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class ThreadLocalLogAppender extends AppenderSkeleton {
	// Indexed by level value, so FATAL itself needs a slot
	int[] priorityCounts = new int[((Priority) Level.FATAL).toInt() + 1];

	String threadname;

	PrintWriter stdOut;

	PrintWriter stdErr;

	public ThreadLocalLogAppender(String threadname, PrintWriter stdOut, PrintWriter stdErr) {
		this.threadname = threadname;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	public int getLogCount(Level level) {
		return priorityCounts[((Priority) level).toInt()];
	}

	public void append(LoggingEvent event) {
		int priority = ((Priority) event.getLevel()).toInt();
		// Threads are matched by name, so any other thread with the same name is counted too.
		if (threadname.equals(event.getThreadName())) {
			priorityCounts[priority]++;
			stdOut.println(event.getRenderedMessage());
		}
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}
}
