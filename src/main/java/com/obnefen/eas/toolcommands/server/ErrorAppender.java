package com.obnefen.eas.toolcommands.server;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Shows the errors of a starting server on the console, whatever the server's log4j
 * configuration does with them; warnings too when errorsAndWarnings is set (development mode).
 */
public class ErrorAppender extends AppenderSkeleton {

    boolean errorsAndWarnings;

    public ErrorAppender(boolean errorsAndWarnings) {
        this.errorsAndWarnings = errorsAndWarnings;
    }

    public void append(LoggingEvent event) {
        Level level = event.getLevel();
        if (level.isGreaterOrEqual(Level.ERROR) ||
                (errorsAndWarnings && level.isGreaterOrEqual(Level.WARN))) {
            System.err.println(level + ": " + event.getRenderedMessage());
            String[] trace = event.getThrowableStrRep();
            for (int i = 0; trace != null && i < trace.length; i++) {
                System.err.println(trace[i]);
            }
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }
}
