/*
 * Keeps an ordered list of referenced model elements. The list is created on the first add and
 * dropped again by unsetReferees, so a null list reads the same as an empty one. Getters copy the
 * list into arrays, and the select methods filter it with a Predicate in insertion order.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.PolyReference;
import com.obnefen.eas.api.metamodel.Predicate;

public class DefaultPolyReference implements PolyReference
{
    protected java.util.List referees;

    /**
     * Null and duplicate nodes are accepted and stored as given.
     */
    public void addReferee(ModelElement node)
    {
        if (referees == null)
        {
            referees = new java.util.ArrayList();
        }
        referees.add(node);
    }

    /**
     * List.remove drops only the first element equal to node. Unknown nodes and an unset list are
     * ignored.
     */
    public void removeReferee(ModelElement node)
    {
        if (referees != null)
        {
            referees.remove(node);
        }
    }

    /**
     * Replaces rather than appends: the old list is dropped first, so a null array throws only
     * after the previous referees are already gone.
     */
    public void setReferees(ModelElement[] referees)
    {
        unsetReferees();
        for (int n=0; n<referees.length; ++n)
        {
            addReferee(referees[n]);
        }
    }

    public ModelElement[] getReferees()
    {
        if (referees != null)
        {
            ModelElement arr[] = new ModelElement[referees.size()];
            return (ModelElement[])referees.toArray(arr);
        }
        return new ModelElement[0];
    }

    /**
     * Follows List.toArray. For example, referees [a, b] with a holder of length 3 give back the
     * same holder as [a, b, null], while a holder of length 1 yields a new array of the holder's
     * type.
     */
    public ModelElement[] getReferees(ModelElement[] resultHolder)
    {
        if (referees != null)
        {
            return (ModelElement[])referees.toArray(resultHolder);
        }
        // With no list, every slot in the holder is set to null so that stale entries are not read
        // as referees.
        for (int i = 0; i < resultHolder.length; i++)
        {
            resultHolder[i] = null;
        }

        return resultHolder;
    }

    public void unsetReferees()
    {
        if (referees != null)
        {
            for (int n=0, nn=referees.size(); n<nn; ++n)
            {
                ModelElement knownChild = (ModelElement)referees.get(n);
            }
            referees = null;
        }
    }

    public ModelElement[] selectReferees(Predicate p)
    {
        if (referees != null)
        {
            java.util.ArrayList al = new java.util.ArrayList();
            java.util.Iterator i = referees.iterator();
            Object next;
            while (i.hasNext())
            {
                next = i.next();
                if (p.eval(next))
                {
                    al.add(next);
                }
            }
            ModelElement arr[] = new ModelElement[al.size()];
            return (ModelElement[])al.toArray(arr);
        }
        return new ModelElement[0];
    }

    public ModelElement[] selectReferees(Predicate p, ModelElement[] resultHolder)
    {
        if (referees != null)
        {
            java.util.ArrayList al = new java.util.ArrayList();
            java.util.Iterator i = referees.iterator();
            Object next;
            while (i.hasNext())
            {
                next = i.next();
                if (p.eval(next))
                {
                    al.add(next);
                }
            }
            return (ModelElement[]) al.toArray(resultHolder);
        }

        for (int i = 0; i < resultHolder.length; i++)
        {
            resultHolder[i] = null;
        }

        return resultHolder;
    }


    /**
     * Returns the first referee the predicate accepts, or null if none does or nothing was ever
     * added.
     */
    public ModelElement selectReferee(Predicate p)
    {
        if (referees != null)
        {
            java.util.Iterator i = referees.iterator();
            Object next;
            while (i.hasNext())
            {
                next = i.next();
                if (p.eval(next))
                {
                    return (ModelElement)next;
                }
            }
        }
        return null;
    }
}
