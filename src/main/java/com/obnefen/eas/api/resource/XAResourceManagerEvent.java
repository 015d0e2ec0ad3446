/*
 * Event whose source is the XAResourceManager that raised it, with an optional Exception cause.
 */
package com.obnefen.eas.api.resource;

import java.util.EventObject;

public class XAResourceManagerEvent
    extends EventObject
{
    Exception exception;

    public XAResourceManagerEvent( XAResourceManager source )
    {
        super( source );
    }
    
    public XAResourceManagerEvent( XAResourceManager source, Exception cause )
    {
        super( source );
        this.exception = cause;
    }
    
    public Exception getException()
    {
        // Null when the event was built with the one-argument constructor.
        return exception;
    }
    
}
