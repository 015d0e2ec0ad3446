/*
 * Unsynchronized FIFO queue over a linked list. enqueue appends at the tail and dequeue takes from
 * the head. push puts an element at the head so it is dequeued next.
 */
package com.obnefen.util;

import java.util.LinkedList;

public class SimpleQueue implements Queue
{
    protected LinkedList elements;
    
    public SimpleQueue()
    {
	elements = new LinkedList();
    }

    public void enqueue(Object o)
    {
	elements.addLast(o);
    }
    
    public Object dequeue() 
    {
	// On an empty queue LinkedList.removeFirst throws NoSuchElementException instead of waiting.
	return elements.removeFirst();
    }
    
    public int size()
    {
	return elements.size();
    }	   
    
    public void clear()
    {
	elements.clear();
    }
    
    public void push(Object o) 
    {
	elements.addFirst(o);
    }
    
    
    public Object[] toArray(Object[] arr)
    {
	return elements.toArray(arr);
    }
}
