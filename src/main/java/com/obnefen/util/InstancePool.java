/*
 * Keeps up to max reusable instances of one class in an array used as a stack: getInstance pops
 * the most recently released one, or creates one with the no-argument constructor when the stack
 * is empty. releaseInstance pushes an object back and drops it once max are held.
 */
package com.obnefen.util;

public class InstancePool
{


    Class instanceClass;
    int min;
    int max;

    int current;
    Object[] pool;

    public InstancePool(Class instanceClass, int max)
    throws InstantiationException, IllegalAccessException
    {
        this (instanceClass, 0, max);
    }

    public InstancePool(Class instanceClass, int min, int max)
    throws InstantiationException, IllegalAccessException
    {
        this.instanceClass = instanceClass;
        this.min = min;
        this.max = max;

        // Prefilling needs min <= max, or the array index runs past its end.
        this.pool = new Object[max];

        for (int i = 0; i < min; i++)
        {
            pool[current++] = instanceClass.newInstance();
        }
    }

    public synchronized Object getInstance()
    throws InstantiationException, IllegalAccessException
    {
        if (current > 0)
        {
            return pool[--current];
        }

        return instanceClass.newInstance();
    }

    public synchronized void releaseInstance(Object obj)
    {
        if (current < max)
        {
            pool[current++] = obj;
        }
    }
}
