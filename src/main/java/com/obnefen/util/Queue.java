package com.obnefen.util;

/**
 * A FIFO queue of objects.
 */
public interface Queue 
{
    /**
     * Puts an object in the queue. The object is appended to the end of the queue.
     */
    void enqueue( Object o);
    /**
     * Gets an object from the queue. This is first in first out.
     */
    Object dequeue();
    /** 
     * Returns the number of objects in the queue so far.
     */
    int size();
    /**
     * Empties the queue.
     */
    void clear();
   /**
    * Returns the contents of the queue as an array.
    */
    Object[] toArray(Object[] array);
   /**
    * Puts a given object at the beginning of the queue.
    */
    void push(Object ob);
}
