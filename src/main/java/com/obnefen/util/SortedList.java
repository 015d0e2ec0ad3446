/*
 * List of distinct elements that sorts lazily. add appends and marks the list unsorted; get and
 * remove first sort the used part of the array by natural ordering, so the elements must be
 * mutually Comparable.
 */
package com.obnefen.util;

import java.util.AbstractList;
import java.util.Arrays;

public class SortedList extends AbstractList
{
    Object rep[] = new Object[10];
    int size;
    boolean sorted = true;
    
    public Object get(int index)
    {
	sort();
	return rep[index];
    }

    public int size()
    {
        return size;
    }
    
    public boolean add(Object o)
    {
	for (int i = 0; i < size ; i ++ )
	    if (rep[i] == o || (rep[i] != null && rep[i].equals(o)) )
		return false;
	
	if (size == rep.length) {
	    // Grows by half; for example, 10 slots become 15.
	    Object newRep[] = new Object[size + (size / 2)];
            System.arraycopy(rep, 0, newRep, 0, size);
	    rep = newRep;
	}
	rep[size++] = o;
	sorted = false;

        return true;
    }

    public Object remove(int index)
    {
        sort();
        Object result = rep[index];
        // The last element fills the hole and breaks the order, so sorted is cleared and the next
        // get sorts again.
        rep[index] = rep[size-1];
        size--;
        sorted = false;

        return result;
    }

    protected void sort() 
    {
	if (!sorted) {
	    sorted = true;
	    Arrays.sort(rep, 0, size);
	}
    }
}
