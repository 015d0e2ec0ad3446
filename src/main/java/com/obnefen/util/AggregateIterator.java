/*
 * Chains several iterators so they are walked one after the other, and can also serve as an
 * Enumeration. count points at the current source. hasNext moves count past exhausted sources, so
 * next depends on hasNext having been called to advance. Removal is not supported.
 */
package com.obnefen.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
	An aggregate iterator allows enumerating over multiple iterators.
	Concatenates several iterators to one.
 */
public class AggregateIterator implements Iterator, Enumeration
{
    int count;
    Iterator[] iters;
    
    public AggregateIterator(Iterator[] iters)
    {
        this.iters = iters;
    }
    
    public AggregateIterator(Iterator i1, Iterator i2)
    {
        iters = new Iterator[2];
        iters[0] = i1;
        iters[1] = i2;
    }
    
    public AggregateIterator(Enumeration e1, Iterator i2)
    {
        iters = new Iterator[2];
        // The enumeration is wrapped so both sources share the Iterator interface.
        iters[0] = new EnumIterator(e1);
        iters[1] = i2;
    }
    
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
    
    public boolean hasNext()
    {
        boolean result = false;
        // Skips exhausted sources. For example, with three iterators where the first is empty,
        // count moves from 0 to 1 before true is returned.
        while(!result && count < iters.length)
        {
            result = iters[count].hasNext();
            if (!result)
            {
                ++count;
            }
        }
        return result;
    }
    
    public Object next()
    {
        // This throws NoSuchElementException itself only once past the last source; otherwise the
        // current source decides what happens.
        if (count >= iters.length)
        {
            throw new NoSuchElementException();
        }
        return iters[count].next();
    }
    
    public boolean hasMoreElements()
    {
        return hasNext();
    }
    
    public Object nextElement()
    {
        return next();
    }
    
    static class EnumIterator implements Iterator
    {
        final Enumeration en;
        EnumIterator(Enumeration e)
        {
            en = e;
        }
        
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
        public boolean hasNext()
        {
            return en.hasMoreElements();
        }
        
        public Object next()
        {
            return en.nextElement();
        }
    }
}
