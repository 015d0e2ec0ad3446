/*
 * Tracks connections used inside a JTA transaction through one Synchronization object per
 * transaction, kept in a shared static map keyed by transaction. ensureAutoClose finds or creates
 * and registers that object, then records the connection in it. At beforeCompletion it logs each
 * still-open connection at debug level, then drops its map entry.
 */
package com.obnefen.eas.jdbcpool;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

class AutoCloseConnection implements Synchronization
{
	static Category log = Category
			.getInstance(AutoCloseConnection.class.getName());

	static Map txSyncMap =
		Collections.synchronizedMap(new HashMap());

	Transaction transaction;
	ArrayList userConnections = new ArrayList();

	AutoCloseConnection(Transaction tx)
	{
		transaction = tx;
	}

	void addConnection(Connection conn)
	{
		synchronized (userConnections)
		{
			userConnections.add(conn);
		}
	}

    public void beforeCompletion()
    {
    	try
    	{
    		synchronized (userConnections)
    		{
    			for (Iterator iter = userConnections.iterator(); iter.hasNext();)
    			{
    				Connection conn = (Connection) iter.next();
    				try {
    					if (! conn.isClosed() && log.isDebugEnabled())
    						log.debug("AutoCloseConnection.beforeCompletion(): closing open jdbc connection: " + conn);
    				}
    				catch (Exception ignore)
    				{}
    			}
    		}
    	}
    	finally
    	{
    		// Removal sits in finally so the transaction's entry is released even if the loop
    		// throws.
    		txSyncMap.remove(transaction);
    	}
    }

    public void afterCompletion(int status)
    {
    }

    static void ensureAutoClose(Transaction tx, Connection userConn)
    {
        AutoCloseConnection g = (AutoCloseConnection) txSyncMap.get(tx);
        if (g == null)
        {
            g = new AutoCloseConnection(tx);
            try
			{
				tx.registerSynchronization(g);
				// Stored only after registration succeeds, so a failed registration leaves no
				// entry and the next call for this transaction tries again.
				txSyncMap.put(tx, g);
			}
			catch (Exception e)
			{
				log.warn("Failed to register tx sync", e);
			}
        }

        g.addConnection(userConn);
    }

}
