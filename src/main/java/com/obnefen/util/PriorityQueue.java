package com.obnefen.util;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * A queue whose dequeue gives the least element first, by the Comparator given or else by the
 * elements' natural ordering. Elements that compare equal leave in arrival order. push still
 * puts an element at the front, ahead of the ordering. Unsynchronized, like SimpleQueue.
 */
public class PriorityQueue extends SimpleQueue
{
    private final Comparator comparator;

    public PriorityQueue()
    {
        this(null);
    }

    public PriorityQueue(Comparator comparator)
    {
        this.comparator = comparator;
    }

    public void enqueue(Object o)
    {
        // Walks back from the end to the last element not greater than o and inserts after it.
        ListIterator it = elements.listIterator(elements.size());
        while (it.hasPrevious())
        {
            if (compare(it.previous(), o) <= 0)
            {
                it.next();
                break;
            }
        }
        it.add(o);
    }

    private int compare(Object o1, Object o2)
    {
        if (comparator != null)
            return comparator.compare(o1, o2);
        return ((Comparable) o1).compareTo(o2);
    }
}
