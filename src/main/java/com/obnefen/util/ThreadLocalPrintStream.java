package com.obnefen.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** A print stream that extends the interface of {@link PrintStream} by forwarding
 *  all operations to an underlying object that is thread-local (per-thread)!
 *  Each thread can have its own thread-local underlying PrintStream which can
 *  be set by calling {@link ThreadLocalPrintStream#setThreadLocal(PrintStream)}. 
 *  Operations on the object uses the specific {@link PrintStream} of the invoking thread.
 */

public class ThreadLocalPrintStream extends PrintStream
{
    private PrintStream defaultPS;
    /**
     * Holds each thread's own stream; a thread that never set one, or set null, gets defaultPS.
     */
    private ThreadLocal localPS = new ThreadLocal();
    
    public ThreadLocalPrintStream(PrintStream ps)
    {
        // The base stream gets an unused in-memory target; every output method used here is
        // overridden to forward to the calling thread's stream.
        super((OutputStream)new ByteArrayOutputStream());
        defaultPS = ps;
    }
    
    /**
     * Affects only the calling thread. Passing null makes that thread fall back to the default
     * stream.
     */
    public void setThreadLocal(PrintStream ps)
    {
        localPS.set(ps);
    }
    
    public PrintStream getThreadLocal()
    {
        PrintStream ps = (PrintStream)localPS.get();
        if (ps == null) return defaultPS;
        return ps;
    }
    
    /* Delegated PrintStream methods... */
    public void flush() { getThreadLocal().flush(); }
    /**
     * Closes only the calling thread's stream, which may be the default stream shared by every
     * thread without its own.
     */
    public void close() { getThreadLocal().close(); }
    public boolean checkError() { return getThreadLocal().checkError(); }
    /**
     * Error state lives in the delegate streams, which checkError reads, so this is never expected
     * to be called.
     */
    protected void setError() { throw new IllegalStateException("should not be called"); }
    public void write(int b) { getThreadLocal().write(b); }
    public void write(byte[] buf, int off, int len) { getThreadLocal().write(buf,off,len); }
    public void print(boolean b) { getThreadLocal().print(b); }
    public void print(char c) { getThreadLocal().print(c); }
    public void print(int i) { getThreadLocal().print(i); }
    public void print(long l) { getThreadLocal().print(l); }
    public void print(float f) { getThreadLocal().print(f); }
    public void print(double d) { getThreadLocal().print(d); }
    public void print(char[] s) { getThreadLocal().print(s); }
    public void print(String s) { getThreadLocal().print(s); }
    public void print(Object obj) { getThreadLocal().print(obj); }
    public void println() { getThreadLocal().println(); }
    public void println(boolean x) { getThreadLocal().println(x); }
    public void println(char x) { getThreadLocal().println(x); }
    public void println(int x) { getThreadLocal().println(x); }
    public void println(long x) { getThreadLocal().println(x); }
    public void println(float x) { getThreadLocal().println(x); }
    public void println(double x) { getThreadLocal().println(x); }
    public void println(char x[]) { getThreadLocal().println(x); }
    public void println(String x) { getThreadLocal().println(x); }
    public void println(Object x) { getThreadLocal().println(x); }
}
