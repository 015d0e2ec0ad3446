package com.obnefen.eas.api.service;

import com.obnefen.eas.api.metamodel.ResourceReference;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Outbound side of one JCA resource adapter: it creates connection factories for JNDI and reports
 * a transaction support level.
 */
public interface OutboundResourceAdapterService {
	
	/**
	 * Indicates that the resource adapter does not support,
	 * or does not use, transactions.
	 */
	public static final String TX_SUPPORT_NO_TRANSACTION = "NoTransaction";

	/**
	 * Indicates that the resource adapter support local
	 * transactions.
	 */
	public static final String TX_SUPPORT_LOCAL_TRANSACTION = "LocalTransaction";

	/**
	 * Indicates that the resource adapter support XA
	 * transactions.
	 */
	public static final String TX_SUPPORT_XA_TRANSACTION = "XATransaction";

	/**
	 * Creates a new connection factory with the given parameters
	 * and for distribution via JNDI.
	 *  
	 * @param resourceRef defining the connection factory
	 * @return a connection factory reference
	 * @throws ResourceException
	 */

	public Object createConnectionFactory(ResourceReference resourceRef) throws ResourceException;

	/**
	 * Returns the managed connection factory which was created
	 * using <code>createConnectionFactory</code>.
	 * 
	 * @return a managed connection factory if created
	 * @throws ResourceException if a connection factory has not been created
	 */
	public ManagedConnectionFactory getManagedConnectionFactory() throws ResourceException;
	
	/**
	 * Returns the connection factory interface of this resource adapter.
	 * 
	 * @return the connection factory interface
	 */
	public Class getConnectionFactoryInterface();
	
	/**
	 * Returns what transaction support level this JCA resource adapter {@link #TX_SUPPORT_NO_TRANSACTION},
	 * {@link #TX_SUPPORT_LOCAL_TRANSACTION}, {@link #TX_SUPPORT_XA_TRANSACTION}.
	 * 
	 * @return the transaction support level. 
	 */
	public String getTransactionSupportLevel();
}
