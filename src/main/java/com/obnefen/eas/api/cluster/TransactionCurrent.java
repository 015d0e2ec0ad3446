/*
 * CosTransactions Current operations, extended with a getter for ServerInfo.
 */
package com.obnefen.eas.api.cluster;

import org.omg.CosTransactions.CurrentOperations;

public interface TransactionCurrent extends CurrentOperations {
	public ServerInfo getServerInfo();
}
