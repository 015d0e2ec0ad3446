/*
 * Iterates over the first limit elements of an array from index 0 upward, without support for
 * removal.
 */
package com.obnefen.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements Iterator {
    private Object[] elements;
    private int index = 0;
    private int limit;
    
    /**
     * A shared empty iterator: hasNext is always false, so its index never moves.
     */
    public static final Iterator EMPTY = new ArrayIterator(new Object[0]);
	
    public ArrayIterator(Object[] elements) {
        this(elements, elements.length);
    }

    /**
     * limit is not checked against the array length, so a limit above it makes next fail with
     * ArrayIndexOutOfBoundsException.
     */
    public ArrayIterator(Object[] elements, int limit) {
        this.elements = elements;
        this.limit = limit;
    }
	
    public boolean hasNext() {
        if (index < limit)
            return true;
        else
            return false;
    }
	
    public Object next() {
        if (index < limit) {
            Object result = elements[index];
            ++index;
            return result;
        }
        throw new NoSuchElementException();
    }
	
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
