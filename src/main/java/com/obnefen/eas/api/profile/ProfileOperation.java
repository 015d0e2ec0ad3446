package com.obnefen.eas.api.profile;

import java.util.LinkedList;

/**
 * Counts the calls of one method and the time spent in them, between enter() and exit() on the
 * calling thread; nested calls are timed each on their own.
 */
public class ProfileOperation
{
	private final String name;
	private long calls;
	private long totalTime;
	private ThreadLocal starts = new ThreadLocal();

	ProfileOperation(String name)
	{
		this.name = name;
	}

	public void enter()
	{
		LinkedList stack = (LinkedList) starts.get();
		if (stack == null) {
			stack = new LinkedList();
			starts.set(stack);
		}
		stack.addLast(new Long(System.currentTimeMillis()));
	}

	public void exit()
	{
		LinkedList stack = (LinkedList) starts.get();
		if (stack == null || stack.isEmpty()) {
			return;
		}
		long time = System.currentTimeMillis() - ((Long) stack.removeLast()).longValue();
		synchronized (this) {
			calls++;
			totalTime += time;
		}
	}

	public synchronized long getCalls()
	{
		return calls;
	}

	public synchronized long getTotalTime()
	{
		return totalTime;
	}

	public String toString()
	{
		return name + ": " + getCalls() + " calls, " + getTotalTime() + " ms";
	}
}
