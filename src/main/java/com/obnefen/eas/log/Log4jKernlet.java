/*
 * Gives the kernel its LOG kernlet by handing the LogKernlet base a writer that sends each message
 * and its throwable to one log4j category. Debug, error, event and warning map to the debug,
 * error, info and warn levels.
 */
package com.obnefen.eas.log;

import org.apache.log4j.Category;

/**
 * Kernlet "LOG": the server's Log service written to log4j (category com.obnefen.eas.log), which
 * the server's log4j-server.xml configures.
 */
public class Log4jKernlet extends LogKernlet
{
    public Log4jKernlet()
    {
        super();
        // The writer is set in the constructor, so it is in place before any other method of the
        // kernlet can run.
        setLogWriter(new Log4jLogWriter(Category.getInstance("com.obnefen.eas.log")));
    }

    public String getName()
    {
        return "LOG";
    }

    protected void doConfigure()
    {
    }

    static class Log4jLogWriter implements LogWriter
    {
        Category category;

        Log4jLogWriter(Category category)
        {
            this.category = category;
        }

        public void writeDebug(String msg, Throwable exception)
        {
            category.debug(msg, exception);
        }

        public void writeError(String msg, Throwable exception)
        {
            category.error(msg, exception);
        }

        public void writeEvent(String msg, Throwable exception)
        {
            category.info(msg, exception);
        }

        public void writeWarning(String msg, Throwable exception)
        {
            category.warn(msg, exception);
        }

        /**
         * Closing does nothing, so the category keeps logging after the writer is closed.
         */
        public void close()
        {
        }
    }
}
