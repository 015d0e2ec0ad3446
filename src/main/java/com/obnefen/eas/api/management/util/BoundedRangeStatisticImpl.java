/*
 * Range statistic that also carries a lower and upper bound, stored as given, and can copy all its
 * tracked values into a new instance.
 */
package com.obnefen.eas.api.management.util;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

public class BoundedRangeStatisticImpl extends RangeStatisticImpl implements BoundedRangeStatistic, Cloneable
{
	long upperBound;
	long lowerBound;

	public void setUpperBound(long upperBound) {
		this.upperBound = upperBound;
	}

	public long getUpperBound() {
		return upperBound;
	}

	public void setLowerBound(long lowerBound) {
		this.lowerBound = lowerBound;
	}

	public long getLowerBound() {
		return lowerBound;
	}

	public Object clone() throws CloneNotSupportedException
	{
		BoundedRangeStatisticImpl brs = new BoundedRangeStatisticImpl();
		
		// setCurrent runs update, which stamps the sample time and may reset start time and both
		// marks, so the direct assignments and setters below must follow it.
		brs.setCurrent(getCurrent());
		brs.highWaterMark = getHighWaterMark();
		brs.lowWaterMark = getLowWaterMark();
		brs.setDescription(getDescription());
		brs.setLastSampleTime(getLastSampleTime());
		brs.setLowerBound(getLowerBound());
		brs.setName(getName());
		brs.setStartTime(getStartTime());
		brs.setUnit(getUnit());
		brs.setUpperBound(getUpperBound());
		return brs;
	}
	
}
