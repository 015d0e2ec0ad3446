package com.obnefen.eas.util.ejb;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;

/**
 * Resolves a timer handle to its timer; the EJB timer service registers itself as this delegate
 * with TimerUtil.
 */
public interface ObnefenTimerHandleDelegate
{
	public Timer lookupTimerFromHandle(TimerHandleImpl timerHandle)
			throws IllegalStateException, NoSuchObjectLocalException, EJBException;
}
