/*
 * Receives an XAResourceManagerEvent when a manager's resource instance is closed or reports an
 * error.
 */
package com.obnefen.eas.api.resource;

import java.util.EventListener;

public interface XAResourceManagerEventListener
    extends EventListener
{
    public void resourceInstanceClosed( XAResourceManagerEvent e );
    
    public void resourceInstanceError( XAResourceManagerEvent e );
}
