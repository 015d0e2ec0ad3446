/*
 * Output stream that forwards every write, flush and close to a stream chosen per calling thread.
 * That stream is the one the thread set with setThreadLocal, or else the shared default stream
 * given to the constructor.
 */
package com.obnefen.util;

import java.io.IOException;
import java.io.OutputStream;

public class ThreadLocalOutputStream extends OutputStream
{
    private OutputStream defaultOut;
    private ThreadLocal localOut;
    
    public ThreadLocalOutputStream(OutputStream defaultOut) {
        this.localOut = new ThreadLocal();
        this.defaultOut = defaultOut;
    }
    
    /**
     * Setting null for a thread makes that thread fall back to defaultOut again.
     */
    public OutputStream getThreadLocal() {
        OutputStream out = (OutputStream)localOut.get();
        if( out == null ) {
            return defaultOut;
        }
        return out;
    }
    
    public void setThreadLocal( OutputStream out ) {
        localOut.set( out );
    }
    
    public void write(int value) throws IOException {
        getThreadLocal().write( value );
    }

    public void write(byte value[]) throws IOException {
        getThreadLocal().write( value );
    }

    public void write(byte value[], int off, int len) throws IOException {
        getThreadLocal().write( value,off,len );
    }

    public void flush() throws IOException {
        getThreadLocal().flush();
    }

    /**
     * Closes only the calling thread's target, which is defaultOut for a thread that set none.
     * Other threads' streams stay open.
     */
    public void close() throws IOException {
        getThreadLocal().close();
    }
}
