/*
 * Set kept in an unsorted array that is searched linearly, with matches by identity or equals. add
 * rejects null and duplicates and doubles the array when it is full. remove shifts later elements
 * left, and clear only resets the count.
 */
package com.obnefen.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class SmallSet extends AbstractSet
{
    int size;
    Object data[];
    
    public SmallSet()
    {
    }

    public SmallSet(int size)
    {
	// A size of 0, like the no-argument constructor, leaves data null until the first add makes a
	// two-slot array.
	if (size==0) return;
	data = new Object[size];
	this.size = 0;
    }
    
    public Iterator iterator()
    {
        if(isEmpty())
            return ArrayIterator.EMPTY;
            
        return new ArrayIterator(data, size);
    }
    
    public int size()
    {
        return size;
    }
    
    public boolean add(Object o)
    {
        if(o==null)
            throw new IllegalArgumentException("value is null");

        if(contains(o))
            return false;

        if(data==null)
            data = new Object[2];

        if(data.length==size)
        {
            // Example: a full two-slot array grows to four slots.
            Object[] newData = new Object[size*2];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
        
        data[size++] = o;
        
        return true;
    }

    public void clear() 
    {
        size = 0;
    }

    public boolean contains(Object o)
    {
        if(data==null) return false;
        // null is never a member, so contains returns false for it. add throws
        // IllegalArgumentException for null, and so does remove once an array exists.
        if(o==null) return false;
        for(int i=0; i<size(); i++)
            if(data[i]==o || data[i].equals(o))
                return true;
        return false;
    }

    public boolean isEmpty()
    {
        if( size() == 0 ) return true;
        return false;
    }

    public boolean remove(Object o)
    {
        if( data==null) return false;
        if( o==null ) throw new IllegalArgumentException();
        int i;
        for( i = 0; i < size() ; i ++ )
            if( data[i] == o || data[i].equals(o) )
                break;
        
        if (i>=size()) return false;

        // Shifts later elements down one place, which keeps the remaining elements in their
        // insertion order.
        for(int j = i ; j < size() - 1; j ++ )
            data[j] = data[j + 1];
        size--;

        return true;
    }

    public Object[] toArray(Object[] a)
    {
        if(a==null || a.length < size())
            return super.toArray(a);

        // An empty set may have no backing array.
        if(size() > 0)
            System.arraycopy(data, 0, a, 0, size());

        return a;
    }
}
