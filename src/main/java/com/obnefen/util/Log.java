package com.obnefen.util;

/**
 * The log service a kernlet offers in its bean context (see eas.log.LogKernlet). Each level takes
 * a message and, optionally, the exception that caused it.
 */
public interface Log
{
    void error(String msg);

    void error(String msg, Throwable ex);

    void event(String msg);

    void event(String msg, Throwable ex);

    void warning(String msg);

    void warning(String msg, Throwable ex);

    void debug(String msg);

    void debug(String msg, Throwable ex);
}
