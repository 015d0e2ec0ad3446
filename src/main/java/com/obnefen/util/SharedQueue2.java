package com.obnefen.util;

import java.util.LinkedList;

/**
 * Thread-safe queue that hands values directly to waiting readers.
 */
public class SharedQueue2
{
    /** Class used for reporting the result of a queue extraction. */
    static class Reader
    {
	/**
	 * The value delivered to this reader, or null while none has
	 * arrived.
	 */
	volatile Object value;

	/** Whether a reader still alive and able to accept new values */
	volatile boolean alive;

	/**
	 * A reader starts alive. It becomes dead only when a timed get returns without a value.
	 */
	Reader()
	{
	    this.alive = true;
	}

	/**
	 * Deliver a value if the reader is still alive.
	 * Callee-synchronized.
	 * @return Whether a value was delivered.
	 */
	synchronized boolean put(Object val)
	{
	    // A put into a dead reader is refused and reported as false, so enqueue moves on to the
	    // next reader.
	    if ( alive )
	    {
		this.value = val;
		notify();
	    }
	    return alive;
	}

	/**
	 * Wait until a value is supplied.  Callee-synchronized.
	 */
	synchronized Object get()
	{
	    // Null marks "no value yet", which is why enqueue rejects null values.
	    while ( value==null )
	    {
		try { 
		    wait(); 
		} catch( InterruptedException e ) {}
	    }
	    return value;
	}

	/**
	 * Wait for a period of time to allow a value to be supplied
	 * <p> Callee-synchronized.
	 * @param msPeriod Wait time in milliseconds.
	 * @return A value or null if wait time passed.
	 */
	synchronized Object get( final long msPeriod )
	{
	    // The deadline is absolute, so an interrupted wait resumes with only the remaining time.
	    final long absEnd = System.currentTimeMillis() + msPeriod;

	    while ( value==null )
	    {
		try 
		{
		    long waitTime = absEnd-System.currentTimeMillis();
		    // An interrupt loops back with the remaining time. A normal wakeup, or an expired
		    // deadline, leaves the loop.
		    if ( waitTime > 0 )
			wait( waitTime );
		}
		catch( InterruptedException e ) { continue; }
		break;
	    }

	    // Explicit marking is needed to prevent a dead Reader from
	    // accepting a new put. 

	    alive = (value != null);

	    return value;
	}
    }

    /** The enqueued values. (LinkedList access is synchronized.) */
    private LinkedList pendingValues;
    /** Readers waiting for future values. (LinkedList access is
	synchronized.) */
    private LinkedList pendingReaders;
    
    public SharedQueue2()
    {
	pendingValues = new LinkedList();
	pendingReaders = new LinkedList();
    }

    /**
     * Queries the number of values waiting in the queue. This number
     * may not be accurate.
     */
    public int size() { return pendingValues.size(); }

    /**
     * Enqueue a non-null value.  If a reader is waiting, the value is
     * handed directly to it; otherwise it is stored in the queue.
     */
    public void enqueue( Object arg )
    {
	if ( arg==null )
	    throw new IllegalArgumentException("null not permitted");

	// The loop ends when a live reader accepts the value, or when the value is stored because no
	// readers remain.
	boolean success = false;
	
	do
	{
	    Reader r;

	    synchronized (this)
	    {
		// Values are stored only when no reader is pending, and readers are added only when no
		// value is stored. So at most one of the two lists holds entries.
		if ( pendingReaders.isEmpty() )
		{
		    // No readers are waiting. Enqueue the value and
		    // return.
		    pendingValues.addLast(arg);
		    return;
		}

		// One or more readers are waiting. Grab the first
		// one. (This one may be a reader whose wait has
		// expired; then put fails and the loop tries again.)
		
		r = (Reader)pendingReaders.removeFirst();
	    }

	    // Delivery happens outside the queue lock, so only one monitor is held at a time.
	    success = r.put(arg);
	}
	while( !success );
    }


    /**
     * Unlimited blocking wait for an enqueued value.
     */
    public Object dequeue()
    {
	Reader r;

	synchronized (this) {
	    // Stored values are served first. A reader is registered only when none are stored.
	    if ( !pendingValues.isEmpty()) 
		return pendingValues.removeFirst();
	    
	    r = new Reader();
	    pendingReaders.addLast( r );
	}

	// The wait happens outside the queue lock, so enqueue can still take it and deliver.
	return r.get();
    }

    /**
     * Blocking wait with timeout for an enqueued value.
     * @param millis Maximum wait time in milliseconds.
     * @return A value or null if wait time passed.
     */
    public Object dequeue( final long millis )
    {
	Reader r;
	
	synchronized (this) {
	    if ( !pendingValues.isEmpty() )
		return pendingValues.removeFirst();
	
	    r = new Reader();
	    pendingReaders.addLast( r );
	}
	// After a timeout the dead reader is removed from pendingReaders here, unless an enqueue has
	// already removed and skipped it.
	Object val = r.get( millis );
	if ( val == null )
	{
	    synchronized (this) {
		pendingReaders.remove( r );
	    }
	}
	return val;
    }
}
