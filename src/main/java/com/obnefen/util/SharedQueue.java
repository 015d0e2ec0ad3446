package com.obnefen.util;

import java.util.LinkedList;

/**
 * This class implements a thread-safe queue.  The add and remove
 * operations are atomic.
 **/
public class SharedQueue implements Queue
{
	/**
	 * The underlying data structure.<br>
	 **/
	private LinkedList elements;
	private volatile int waitCount;

        private Object lock = new Object();
                                  
	public SharedQueue()
	{
		elements = new LinkedList();
	}

	/**
	 * Enqueues the specified object.
	 **/
	public synchronized void enqueue(Object o)
	{
	    elements.addLast(o);
	    // One element can satisfy at most one dequeuer, so waking a single waiter is enough.
	    notify();
	}

    /**
     * Removes and returns the first element, waiting until one is available.
     * @return The element.
     */
	public synchronized Object dequeue() 
	{
	    // The loop rechecks after every wakeup, and interrupts are swallowed, so this only returns
	    // with an element.
	    while(elements.size() == 0){
		try { wait(); } catch (InterruptedException ex) { }
	    }
	    return elements.removeFirst();
	}

    /**
     * Takes an element out of the queue, but waits up to the given number
     * of milliseconds for an element to arrive, if queue is empty.
     * @param milliseconds  The maximum time to wait in milliseconds.
     * @return The element or null if queue is empty for more than milliseconds.
     */
	public synchronized Object dequeue(long milliseconds) 
	{
		// The deadline is absolute, so a spurious wakeup does not extend the total wait. For
		// example, with 500 ms requested and a wakeup after 200 ms, the next wait is 300 ms.
		long absoluteEnd = System.currentTimeMillis() + milliseconds;
		
		while(elements.size() == 0)
		{
			long whatsLeft = absoluteEnd - System.currentTimeMillis();
			// wait(0) would block forever, so an exhausted timeout ends here
			if (whatsLeft <= 0) {
				if(elements.size()==0){
					return null;
				}else{
					return elements.removeFirst();
				}
			}else {
				try {wait( whatsLeft ); } catch( InterruptedException ex ) { } 
			}
		}
	    return elements.removeFirst();
	}
	
	/**
	 * Gets the number of elements in the queue.
	 */
	public synchronized int size()	
	{
		return elements.size();
	}	   
	
	/**
	 * Clears the queue
	 */
	public synchronized void clear()
	{
		elements.clear();
	}
	
	/**
	 * Copies the queue elements to specified array.
	 */
	public synchronized Object[] toArray(Object[] arr)
	{
		return elements.toArray(arr);
	}
	
	/**
	 * Inserts the specified object at the
	 * queue, first element.
	 */
	public synchronized void push(Object o) 
	{
	    // The element goes to the head, so the next dequeue returns it ahead of older ones.
	    elements.addFirst(o);
	    notify();
	}
}
