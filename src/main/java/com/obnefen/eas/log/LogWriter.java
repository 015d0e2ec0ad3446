/*
 * Declares one write method per log level, each taking a message and an optional exception, plus
 * close to release the output.
 */
package com.obnefen.eas.log;

import java.io.IOException;

public interface LogWriter {

    public void writeDebug(String msg, Throwable exception) throws IOException;

    public void writeError(String msg, Throwable exception) throws IOException;

    public void writeEvent(String msg, Throwable exception) throws IOException;

    public void writeWarning(String msg, Throwable exception) throws IOException;

    public void close() throws IOException;
}
