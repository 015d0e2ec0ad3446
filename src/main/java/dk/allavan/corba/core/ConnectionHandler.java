/*
 * Callbacks a Transport makes on connection, input, output completion and errors; CONTINUE and
 * DONE name the boolean results.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.SystemException;

public interface ConnectionHandler
{
    public final static boolean CONTINUE = true;
    public final static boolean DONE = false;

    boolean connectionAvailable(Transport trans);
    void inputAvailable(Transport trans, ByteBuffer buf);
    void connectionException(SystemException ex);
    void outputDone(Transport trans, ByteBuffer buf);
}
