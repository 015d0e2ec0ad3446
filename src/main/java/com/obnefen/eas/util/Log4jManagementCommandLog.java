/*
 * Adapts a log4j Category to the ManagementCommandLog interface: each method passes its message,
 * and the exception where given, to the Category method of the same level, and isDebugEnabled
 * reports the Category's own setting.
 */
package com.obnefen.eas.util;

import com.obnefen.eas.api.tools.ManagementCommandLog;

import org.apache.log4j.Category;

public class Log4jManagementCommandLog implements ManagementCommandLog {

    /**
     * Category supplied by the caller; all output goes through it.
     */
    Category log;

    public Log4jManagementCommandLog(Category log) {
        this.log = log;
    }

    public void info(Object msg) {
        log.info(msg);
    }

    public void info(Object msg, Throwable exception) {
        log.info(msg, exception);
    }

    public void debug(Object msg) {
        log.debug(msg);
    }

    public void debug(Object msg, Throwable exception) {
        log.debug(msg, exception);
    }

    public void warn(Object msg) {
        log.warn(msg);
    }

    public void warn(Object msg, Throwable exception) {
        log.warn(msg, exception);
    }

    public void error(Object msg) {
        log.error(msg);
    }

    public void error(Object msg, Throwable exception) {
        log.error(msg, exception);
    }

    public void fatal(Object msg) {
        log.fatal(msg);
    }

    public void fatal(Object msg, Throwable exception) {
        log.fatal(msg, exception);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }
}
