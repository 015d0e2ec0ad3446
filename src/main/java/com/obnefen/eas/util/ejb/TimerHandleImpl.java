package com.obnefen.eas.util.ejb;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

/**
 * Serializable handle of an EJB timer: the name of the timer's container and the timer id.
 */
public class TimerHandleImpl implements TimerHandle
{
	private String containerName;
	private long timerId;

	public TimerHandleImpl(String containerName, long timerId)
	{
		this.containerName = containerName;
		this.timerId = timerId;
	}

	public String getContainerName()
	{
		return containerName;
	}

	public long getTimerId()
	{
		return timerId;
	}

	public Timer getTimer() throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		return TimerUtil.lookupTimerFromHandle(this);
	}
}
