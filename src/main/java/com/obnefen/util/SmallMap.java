/*
 * Map whose bindings sit as alternating key and value slots in one array. Lookups search the array
 * linearly with the inherited keyEquals, and the inherited size field counts the bindings. put
 * replaces the value of a matching key or appends a pair after ensure makes room. remove shifts
 * later pairs left so the pairs stay contiguous. Entries, the entry iterator and the key set read
 * the array by position instead of copying it.
 */
package com.obnefen.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/** A map storing keys and values in an array. Good if the number
 * of entries is expected to be very low.  This is asymptotically
 * worse than a hashed implementation, but for small numbers of
 * elements, avoiding the hashing can win. */
public class SmallMap extends GenericMap implements Cloneable
{

    // Keys and values stored alternating in a growing array.
    Object data[]; 
    
    public SmallMap(int initial_size)
    {
	// With 0 no array is made: data stays null until ensure runs on the first put, and size is not
	// assigned here.
	if (initial_size == 0) return;
	data = new Object[initial_size*2];
	size = 0;
    }
    
    public SmallMap() 
    {
	this(0);
    }

    public void clear()
    {
        // Dropping the array releases every stored reference. The next put starts again from a
        // two-slot array.
        data = null;
	size = 0;
    }
    
    /** Ensure that there's room to store a further binding. */
    private void ensure()
    {
	// A null array becomes room for one pair, and a full array doubles; for example, 2 pairs in 4
	// slots grow to 8 slots.
	if (data == null)
	    data = new Object[2];
	else if (size == data.length/2) {
	    Object new_data[] = new Object[data.length*2];
	    System.arraycopy(data,0,new_data,0,data.length);
	    data = new_data;
	}
    }

    public Object get(Object key) 
    {
	for (int i = 0; i < size ; i ++)
	    if (keyEquals(getKey(i),key)) 
		return getValue(i);
        
	return null;
    }

    public boolean containsKey(Object key) 
    {
	for (int i = 0; i < size ; i ++)
	    if (keyEquals(getKey(i),key)) 
		return true;
        
	return false;
    }

    /**
     * On a match, setValue hands back the old value; a new key returns null. Example: with size 2
     * in 4 slots, ensure grows the array to 8 and the new pair goes to slots 4 and 5.
     */
    public Object put(Object key, Object value) 
    {
	for (int i = 0; i < size ; i ++)
	    if (keyEquals(getKey(i),key)) 
		return setValue(i,value);
	ensure();
	setKey(size,key);
	setValue(size,value);
	size++;
	return null;
    }

    private Object getKey(int i)
    {
        return data[2*i];
    }

    private Object getValue(int i)
    {
        return data[2*i + 1];
    }

    private Object setKey(int i, Object key)
    {
	Object result = data[2*i];
	data[2*i] = key;
	return result;
    }

    private Object setValue(int i, Object value)
    {
	Object result = data[2*i+1];
	data[2*i+1] = value;
	return result;
    }
    
    public Object remove(Object key)
    {
	for( int i = 0; i < size ; i ++ )
	    if( keyEquals(getKey(i),key) )
	    {
		Object result = getValue(i);
		// Moves each later pair down one position so positions 0..size-1 stay filled. The old last
		// pair's slots keep their contents but lie past size.
		for ( int j = i; j < size - 1 ; j ++ )
		{   
		    setKey(j, getKey(j+1));
		    setValue(j, getValue(j+1));
		}
		size--;
		return result;
	    }
	return null;
    }

    /**
     * Bound to a position, not to a binding. After a remove shifts pairs, the same Entry reads
     * whatever pair now sits at idx.
     */
    class Entry extends GenericMap.Entry
    {
        int idx;
        
        Entry(int idx)
        {
            this.idx = idx;
        }

        public Object getKey()
        {
            return SmallMap.this.getKey(idx);
        }

        public Object getValue()
        {
            return SmallMap.this.getValue(idx);
        }

        public Object setValue(Object value) 
        {
            return SmallMap.this.setValue(idx, value);
        }
    }
    
    final class EntryIterator implements Iterator
    {
        int idx;
        
        public boolean hasNext()
        {
            if(idx < size)
                return true;
            
            return false;
        }
        
        public Object next()
        {
            // Throws only when idx is exactly size, which matches hasNext testing idx<size.
            if(idx == size)
                throw new NoSuchElementException();
            return new Entry(idx++);
        }
    
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    protected Iterator entryIterator()
    {
        // An empty map gets the shared empty iterator, so no EntryIterator is created.
        if(isEmpty()) return ArrayIterator.EMPTY;
        return new EntryIterator();
    }

    public Object clone()
    {
        // The copy's array holds exactly size pairs, which the arraycopy fills. The copy refers to
        // the same key and value objects, and its next put grows the array.
        SmallMap result = new SmallMap(size);
        // An empty map may have no backing array.
        if (size > 0)
            System.arraycopy(data, 0, result.data, 0, 2*size);
        result.size = size;
        return result;
    }

    public Set keySet()
    {
        // An empty map returns the fixed empty set, which does not show later puts. A non-empty
        // map returns a view that reads this map live.
        if(isEmpty())
            return Collections.EMPTY_SET;
        return new SmallMapKeySet(this);
    }
    
    static final class SmallMapKeySet extends AbstractSet
    {
        final SmallMap smallMap;
        
        SmallMapKeySet(SmallMap map)
        {
            this.smallMap = map;
        }
        
        public Iterator iterator()
        {
            return smallMap.keyIterator();
        }
        
        public int size()
        {
            return smallMap.size();
        }

        public Object[] toArray(Object[] a)
        {
            // A null or too-short array falls back to AbstractSet, which builds the result through
            // iterator(). Otherwise the keys are written in position order into the caller's
            // array.
            if(a==null || a.length < size())
                return super.toArray(a);

            for(int i=0; i<size(); i++)
                a[i] = smallMap.getKey(i);

            return a;
        }

        public boolean contains(Object o)
        {
            return smallMap.containsKey(o);
        }

        public boolean isEmpty()
        {
            return smallMap.isEmpty();
        }
    }
}
