/*
 * JVM up-time and heap-size statistics that are refreshed by calling update(), which measures
 * up-time against the creation moment stored at construction and reads heap use from the Runtime.
 * Both statistics are registered in the inherited statisticNames and statistics arrays in the same
 * order. clone() produces an instance sharing this one's statistic objects and creation moment.
 */
package com.obnefen.eas.api.management.servermodel;

import com.obnefen.eas.api.management.util.BoundedRangeStatisticImpl;
import com.obnefen.eas.api.management.util.CountStatisticImpl;
import com.obnefen.eas.api.management.util.RangeStatisticImpl;
import com.obnefen.eas.api.management.util.StatisticImpl;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

/**
 * J2EE JVM statistics.
 * 
 * 
 */

public class JVMStatsImpl extends AbstractStats
						  implements Cloneable
{
	protected CountStatisticImpl upTime;
	protected BoundedRangeStatisticImpl heapSize;
	/**
	 * Wall-clock milliseconds at construction, the baseline for up-time.
	 */
	protected long creationTime;
	
    /** Creates a new instance.
     */
	public JVMStatsImpl( ) {
		super( );

		this.creationTime = System.currentTimeMillis();
		
		this.upTime = new CountStatisticImpl();
		((StatisticImpl)upTime).setName("UpTime");
		((StatisticImpl)upTime).setUnit("MILLISECOND");
		((StatisticImpl)upTime).setDescription("JavaVM uptime");
        this.heapSize = new BoundedRangeStatisticImpl();
		((StatisticImpl)heapSize).setName("HeapSize");
		((StatisticImpl)heapSize).setUnit("Bytes");
		((StatisticImpl)heapSize).setDescription("Java VM heap size");

		this.statisticNames = new String [] {
									"UpTime",
									"HeapSize"
									};

		this.statistics = new Statistic [] { upTime, heapSize };
	}

	//---------------------------------------------------------------------------
	//	JVMStats Implementation
	//---------------------------------------------------------------------------

    /** Up time in milliseconds. */
    public CountStatistic getUpTime() {
		return upTime;
    }

    /** Size in bytes of the Java VM heap. */
    public BoundedRangeStatistic getHeapSize() {
		return heapSize;
    }

	// -- Take samples ---------------------------------------------------------------------------

	protected void sampleUpTime()
	{
		long now = System.currentTimeMillis();
		
		// Example: created at 1,000 ms and sampled at 61,000 ms, the recorded up-time is 60,000.
		upTime.update(now - creationTime);
	}

	protected void sampleHeapSize()
	{
		// Used heap is totalMemory minus freeMemory; with 256 MB total and 64 MB free the
		// statistic records 192 MB.
		Runtime rt = Runtime.getRuntime();
		
		((RangeStatisticImpl)heapSize).update(rt.totalMemory() - rt.freeMemory());
		// The upper bound is maxMemory, the most heap the JVM will attempt to use, and it is set
		// again on every sample.
		heapSize.setUpperBound(rt.maxMemory());
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * Samples the current values and modifies the statistics accordingly.
	 */
	public void update()
	{
		// Each call takes one fresh sample of both statistics.
		sampleUpTime( );
		sampleHeapSize( );
	}

	public Object clone()
	 throws CloneNotSupportedException {
		// The new instance takes this object's creationTime. Its upTime and heapSize fields and its
		// statistics array refer to this object's statistic instances.
		JVMStatsImpl clone = new JVMStatsImpl();
		
		clone.creationTime = this.creationTime;
		clone.upTime = (CountStatisticImpl)this.getUpTime();
		clone.heapSize = (BoundedRangeStatisticImpl)this.getHeapSize();
		// statisticNames is left as the new instance's constructor set it, which matches this
		// order.
		clone.statistics = new Statistic [] { clone.upTime, clone.heapSize };
		return clone;
	}
}
