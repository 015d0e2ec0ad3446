package com.obnefen.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class contains utilities for working with collections
 * that ought to be part of the standard collection hierarchy.
 *
 */
public class CltnUtil {
    /**
     * The Block interface is for passing a block to a performer.
     * executes the block with some object as a parameter.
     */
    public interface Block {
        public void execute(Object obj);
    }
    /**
     * Runs the block for every object in the collection. The block must
     * conform to the block interface.
     */
    public static void forEach(Collection cltn, Block block) {
        // A null collection or block is a no-op rather than an error.
        if (cltn == null || block == null) return;
        for (Iterator iter = cltn.iterator();
        iter.hasNext();) {
            block.execute(iter.next());
        }
    }
    /**
     * Adapts a collection to an enumeration.
     */
    public static Enumeration createEnumeration(Collection cltn) {
        // Unlike forEach, a null collection throws NullPointerException here.
        return createEnumeration(cltn.iterator());
    }
    /**
     * Adapts an iterator to an enumeration.
     */
    public static Enumeration createEnumeration(Iterator iter) {
        // Removal is not exposed; the enumeration only reads through the iterator.
        class IteratorEnumeration implements Enumeration {
            Iterator iterator;
            IteratorEnumeration(Iterator i) {
                iterator = i;
            }
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }
            public Object nextElement() {
                return iterator.next();
            } // nextElement
        } // class
        /* Enumeration */
        return new IteratorEnumeration(iter);
    } // createEnumeration
    /**
     * Adapts an array to an enumeration.
     */
    public static Enumeration createEnumeration(final Object[] array)
      {
        // The array is read directly, not copied, so later changes to it show through.
        class ArrayEnumeration implements Enumeration {
            Object[] elements;
            int pos;
            ArrayEnumeration(Object[] elements) {
                this.elements = elements;
            }
            public boolean hasMoreElements() {
                if (pos < elements.length) {
                    return true;
                } else {
                    return false;
                }
            }
            public Object nextElement() {
                // Past the end this throws ArrayIndexOutOfBoundsException, not
                // NoSuchElementException.
                return elements[pos++];
            } // nextElement
        } // class
        /* Enumeration */
        return new ArrayEnumeration(array);
    }
    /* createEnumeration */
}
