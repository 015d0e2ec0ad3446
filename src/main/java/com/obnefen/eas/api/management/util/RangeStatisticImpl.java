/*
 * Tracks a current value and the highest and lowest values seen; setCurrent routes through update,
 * the only method here that moves the marks.
 */
package com.obnefen.eas.api.management.util;

public class RangeStatisticImpl extends StatisticImpl
{
	protected long highWaterMark;
	protected long lowWaterMark;
	protected long current;
	
    public long getHighWaterMark()
    {
        return highWaterMark;
    }

    public long getLowWaterMark()
    {
        return lowWaterMark;
    }

    public long getCurrent()
    {
        return current;
    }

    public void setCurrent(long current)
    {
        update(current);
    }

	public void update(long current)
	{
		long now = System.currentTimeMillis();
		
		this.current = current;
		
		setLastSampleTime(now);
		
		// A start time of 0 means no earlier sample, so both marks start at this value; samples 5,
		// 9, 2 leave high 9 and low 2.
		if (getStartTime() == 0l) {
			setStartTime(now);
			highWaterMark = current;
			lowWaterMark = current;
		}
		else {
			if (current > highWaterMark)
				highWaterMark = current;
			if (current < lowWaterMark)
				lowWaterMark = current;
		}
	}
}
