/*
 * Forwards every log call and close to two LogWriters, lw1 first and then lw2; nesting one
 * composite inside another reaches more than two writers.
 */
package com.obnefen.eas.log;

import java.io.IOException;

public class CompositeLogWriter implements LogWriter {
    protected LogWriter lw1;
    protected LogWriter lw2;


    public CompositeLogWriter(LogWriter lw1, LogWriter lw2) {
        this.lw1 = lw1;
        this.lw2 = lw2;
    }


    /**
     * If lw1 throws, the exception propagates and lw2 never gets the message; the same order and
     * behaviour hold for the other levels and for close.
     */
    public void writeDebug(String msg, Throwable exception) throws IOException {
        lw1.writeDebug(msg, exception);
        lw2.writeDebug(msg, exception);
    }

    public void writeError(String msg, Throwable exception) throws IOException {
        lw1.writeError(msg, exception);
        lw2.writeError(msg, exception);
    }

    public void writeEvent(String msg, Throwable exception) throws IOException {
        lw1.writeEvent(msg, exception);
        lw2.writeEvent(msg, exception);
    }

    public void writeWarning(String msg, Throwable exception) throws IOException {
        lw1.writeWarning(msg, exception);
        lw2.writeWarning(msg, exception);
    }

    public void close() throws IOException {
        lw1.close();
        lw2.close();
    }
}
