/*
 * Gathers three connection counts for one pool, identified by its JNDI name. The constructor
 * builds the statistics and lists them in the inherited statisticNames and statistics arrays.
 * update refreshes all three from static JdbcPoolKernlet lookups keyed by that name. Values change
 * only when update is called.
 */
package com.obnefen.eas.jdbcpool.management;

import com.obnefen.eas.api.management.servermodel.AbstractStats;
import com.obnefen.eas.api.management.util.CountStatisticImpl;
import com.obnefen.eas.jdbcpool.JdbcPoolKernlet;

import javax.management.j2ee.statistics.Statistic;

public class JDBCPoolStats extends AbstractStats
{
	/**
	 * Key for every lookup in update; the pool queried is fixed when the object is built.
	 */
	protected String jndiName;

	protected CountStatisticImpl usedPooledConnections;
	
	protected CountStatisticImpl freePooledConnections;
	
	protected CountStatisticImpl maxPooledConnections;
	
	public JDBCPoolStats(JdbcPoolKernlet kernlet, String jndiName) {
		
		this.jndiName = jndiName;
		
		usedPooledConnections = new CountStatisticImpl();
		usedPooledConnections.setName("UsedPooledConnections");
		// An empty unit string, since these are plain counts.
		usedPooledConnections.setUnit("");
		usedPooledConnections.setDescription("Number of connections in the pool which is currently in use");
		
		freePooledConnections = new CountStatisticImpl();
		freePooledConnections.setName("FreePooledConnections");
		freePooledConnections.setUnit("");
		freePooledConnections.setDescription("Number of connections in the pool which is currently free for usage");
		
		maxPooledConnections = new CountStatisticImpl();
		maxPooledConnections.setName("MaxPooledConnections");
		maxPooledConnections.setUnit("");
		maxPooledConnections.setDescription("Maximum number of connections allowed in the pool");
		
		// Entries line up by index with the statistics array below, so reordering one array
		// without the other pairs names with the wrong values.
		statisticNames = new String[] {
				"UsedPooledConnections",
				"FreePooledConnections",
				"MaxPooledConnections"
				};
		
		statistics = new Statistic[] {
				usedPooledConnections,
				freePooledConnections,
				maxPooledConnections
		};
	}

	public CountStatisticImpl getFreePooledConnections()
	{
		return freePooledConnections;
	}

	public CountStatisticImpl getMaxPooledConnections()
	{
		return maxPooledConnections;
	}

	public CountStatisticImpl getUsedPooledConnections()
	{
		return usedPooledConnections;
	}
	
	public void update()
	{
		// Each count is fetched through a separate static call, so the three values may come from
		// slightly different moments.
		usedPooledConnections.update(JdbcPoolKernlet.getUsedPooledConnections(jndiName));
		freePooledConnections.update(JdbcPoolKernlet.getFreePooledConnections(jndiName));
		maxPooledConnections.update(JdbcPoolKernlet.getMaxConnections(jndiName));
	}
	
}
