/*
 * Strategy for transaction boundaries: ServerSessionImpl calls begin, then commit or rollback, on
 * its session.
 */
package com.obnefen.eas.jmsswitch;

import javax.jms.Session;

abstract public class TXController {
	
	abstract void beginTransaction(Session session) throws Exception;

	abstract void commitTransaction(Session session) throws Exception;
	
	abstract void rollbackTransaction(Session session) throws Exception;
}
