/*
 * Controls a connection that has only local transactions. It installs an XAResource adapter bound
 * to itself, so a transaction manager can drive the connection's local transaction.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.spi.ManagedConnection;

public class LocalTxManagedConnectionController extends
        TxManagedConnectionController
{

    /**
     * LocalTxManagedConnectionController
     * 
     * @param connectorPool
     * @param managedConnection
     */
    public LocalTxManagedConnectionController(
            OutboundResourceAdapterServiceImpl connectorPool,
            ManagedConnection managedConnection)
    {
        super(connectorPool, managedConnection, null);
        xaResource = new LocalTransactionXAResource(this);
    }

}
