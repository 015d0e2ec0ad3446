/*
 * Abstract server lifecycle: hold, activate, destroy, plus access to its ORB.
 */
package dk.allavan.corba.core;

/**
 *  Abstract server 
 */

abstract class Server
{
    abstract void hold();
    abstract void destroy();
    abstract void activate();
    protected abstract ORB getORB();
}
