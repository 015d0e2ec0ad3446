/*
 * Checked exception that keeps its wrapped cause in its own field, which getException returns.
 */
package com.obnefen.eas.api.resource;

public class XAResourceManagerException extends Exception
{
    Exception cause;

    public XAResourceManagerException( String message )
    {
        super( message );
    }

    public XAResourceManagerException( Exception cause )
    {
        // A null cause throws NullPointerException here.
        super( cause.toString() );
        this.cause = cause;
    }

    public Exception getException()
    {
        return cause;
    }
}
