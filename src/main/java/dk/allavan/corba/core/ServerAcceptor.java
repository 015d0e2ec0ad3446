/*
 * Contract for an acceptor that counts active invocations, reports one of the STATE values, can
 * wait while a given state lasts, and can be held, activated or destroyed.
 */
package dk.allavan.corba.core;

/**
 * Abstract an Acceptor
 */

public interface ServerAcceptor
{
    public final int STATE_HOLDING = 0;
    public final int STATE_ACTIVE = 1;
    public final int STATE_CLOSING = 2;
    public final int STATE_ERROR = 3;
    public final int STATE_CLOSED = 4;

    void incrementActiveInvocations();
    void decrementActiveInvocations();
    int getState();
    void waitWhileState(int state);
    Adapter getAdapter();
    ORB getORB();

    void destroy();
    void hold();
    void activate();
}
