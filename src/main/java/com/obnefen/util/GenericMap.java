package com.obnefen.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the project's own maps. A subclass stores the bindings and walks them with
 * entryIterator; keys are compared through keyHash and keyEquals, which subclasses override
 * (identity, global transaction id, ...). A subclass that keeps its own count updates size.
 */
public abstract class GenericMap extends AbstractMap implements Map
{
    protected int size;

    /** Iterator over the bindings, as Map.Entry objects. */
    protected abstract Iterator entryIterator();

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    /** Null hashes to 0. */
    protected int keyHash(Object key)
    {
        return key == null ? 0 : key.hashCode();
    }

    protected boolean keyEquals(Object key1, Object key2)
    {
        return key1 == key2 || (key1 != null && key1.equals(key2));
    }

    protected Iterator keyIterator()
    {
        final Iterator entries = entryIterator();
        return new Iterator()
        {
            public boolean hasNext()
            {
                return entries.hasNext();
            }

            public Object next()
            {
                return ((Map.Entry) entries.next()).getKey();
            }

            public void remove()
            {
                entries.remove();
            }
        };
    }

    public Set entrySet()
    {
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                return entryIterator();
            }

            public int size()
            {
                return GenericMap.this.size();
            }
        };
    }

    /**
     * A binding seen through entryIterator. Equality and hash follow java.util.Map.Entry.
     */
    public abstract static class Entry implements Map.Entry
    {
        public boolean equals(Object other)
        {
            if (!(other instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry) other;
            Object k = getKey();
            Object v = getValue();
            return (k == null ? e.getKey() == null : k.equals(e.getKey()))
                && (v == null ? e.getValue() == null : v.equals(e.getValue()));
        }

        public int hashCode()
        {
            Object k = getKey();
            Object v = getValue();
            return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
        }

        public String toString()
        {
            return getKey() + "=" + getValue();
        }
    }
}
