/*
 * Holds one count value; each set or update stores it, stamps the sample time and, when the start
 * time still reads 0, sets that too.
 */
package com.obnefen.eas.api.management.util;

import javax.management.j2ee.statistics.CountStatistic;

public class CountStatisticImpl extends StatisticImpl implements CountStatistic
{
	protected long count;
	
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		update(count);
	}

	public void update(long count) {
		long now = System.currentTimeMillis();
		
		if (getStartTime() == 0l)
			setStartTime(now);
		
		this.count = count;
		setLastSampleTime(now);
	}

}
