/*
 * Controls a connection used without transactions: it has no XA resource, and the connection goes
 * back to the pool once its last sharing handle is removed.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.spi.ManagedConnection;

public class NoTxManagedConnectionController extends
        AbstractManagedConnectionController
{

    /**
     * NoTxManagedConnectionController
     * 
     * @param connectorPool
     * @param managedConnection
     */
    public NoTxManagedConnectionController(
            OutboundResourceAdapterServiceImpl connectorPool,
            ManagedConnection managedConnection)
    {
        super(connectorPool, managedConnection, null);
    }

    /**
     * shareCountIsZero
     */
    void shareCountIsZero()
    {
        super.connectorPool.releaseToPool(this);
    }
}
