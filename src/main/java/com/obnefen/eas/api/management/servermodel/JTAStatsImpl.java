/*
 * Abstract transaction statistics: the constructor builds three named count statistics and
 * publishes them through the inherited statisticNames and statistics arrays, while update() calls
 * three abstract sample hooks that subclasses implement to refresh the counts. The getters hand
 * out the same instances the hooks modify, so a reader sees whatever the most recent update()
 * left.
 */
package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.util.CountStatisticImpl;
import com.obnefen.eas.api.management.util.StatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

/**
 * J2EE JTA statistics.
 * 
 * 
 */

public abstract class JTAStatsImpl extends AbstractStats {

    /**
     * Each is created once in the constructor and never reassigned in this class.
     */
    protected CountStatisticImpl activeCount;
    protected CountStatisticImpl committedCount;
    protected CountStatisticImpl rolledbackCount;
    
    /** 
     * Creates a new instance.
     */                                                      
	public JTAStatsImpl( ) {
		super( );
                
		this.activeCount = new CountStatisticImpl();
		((StatisticImpl)activeCount).setName("ActiveCount");
		((StatisticImpl)activeCount).setDescription("Number of active transactions");
        this.committedCount = new CountStatisticImpl();
		((StatisticImpl)committedCount).setName("CommittedCount");
		((StatisticImpl)committedCount).setDescription("Number of committed transactions");
        this.rolledbackCount = new CountStatisticImpl();
		((StatisticImpl)rolledbackCount).setName("RolledbackCount");
		((StatisticImpl)rolledbackCount).setDescription("Number of rolled-back transactions");

		// Names are listed in the same order as the statistics array built next, so
		// statisticNames[n] names statistics[n]; reordering one without the other mismatches them.
		this.statisticNames = new String [] {
									"ActiveCount",
									"CommittedCount",
									"RolledbackCount"
									};

		this.statistics = new Statistic [] { activeCount, committedCount, rolledbackCount };
	}

	//---------------------------------------------------------------------------
	//	JTAStats Implementation
	//---------------------------------------------------------------------------

	/** Number of active transactions.  */
    public CountStatistic getActiveCount() {
    	// Returns the live instance, not a copy, so its value changes on the next update().
    	return activeCount;
    }
    
	/** Number of committed transactions.  */
    public CountStatistic getCommittedCount() {
    	return committedCount;
    }
    
	/** Number of rolled-back transactions.  */
    public CountStatistic getRolledbackCount() {
    	return rolledbackCount;
    }
    
	/**
	 * Samples the current values and modifies the statistics accordingly.
	 */
	public void update() {
		// Each call samples every statistic once, in the same order as the statistics array.
		sampleActiveCount( );
		sampleCommittedCount( );
		sampleRolledbackCount( );
	}

	/** Number of active transactions.  */
    protected abstract void sampleActiveCount();
    
	/** Number of committed transactions.  */
    protected abstract void sampleCommittedCount();
    
	/** Number of rolled-back transactions.  */
    protected abstract void sampleRolledbackCount();
}
