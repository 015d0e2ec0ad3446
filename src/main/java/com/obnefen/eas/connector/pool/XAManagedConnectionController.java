/*
 * Gives an XA managed connection a controller whose xaResource is an XAConnectorXAResouce built
 * around the controller itself.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**
 * Wrapps an XAManagedConnection.
 * 
 */
public class XAManagedConnectionController extends
		TxManagedConnectionController
{

	public XAManagedConnectionController(
			OutboundResourceAdapterServiceImpl connectorPool,
			ManagedConnection managedConnection) throws ResourceException
	{

		// Null is passed because this cannot be used as a constructor argument before super
		// returns. The field is set right after.
		super(connectorPool, managedConnection, null);
		this.xaResource = new XAConnectorXAResouce(this);

	}

}
