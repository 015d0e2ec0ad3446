/*
 * Keeps one process-wide delegate in a static field. TimerHandleImpl.getTimer calls
 * lookupTimerFromHandle, which forwards to whichever delegate was set last, so the timer service
 * must register before any handle is resolved.
 */
package com.obnefen.eas.util.ejb;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;

/**
 * Holds the delegate that resolves timer handles inside the server.
 */
public class TimerUtil
{
	private static ObnefenTimerHandleDelegate delegate;

	public static void setObnefenTimerHandleDelegate(ObnefenTimerHandleDelegate d)
	{
		delegate = d;
	}

	public static Timer lookupTimerFromHandle(TimerHandleImpl timerHandle)
			throws IllegalStateException, NoSuchObjectLocalException, EJBException
	{
		return delegate.lookupTimerFromHandle(timerHandle);
	}
}
