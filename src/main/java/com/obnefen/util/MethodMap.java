package com.obnefen.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * utility class for getting a Method instance either by signature
 * or by name.  (note that getting the method by name will match
 * names only, so only one of several overloaded methods is reported.)
 * 
 * to iterate over methods, use <code>getByPrefix("")</code>
 *
 */
public class MethodMap
{


    TreeMap byName = new TreeMap();
    TreeMap bySignature = new TreeMap();

    /**
     * construct a MethodMap corresponding to cls.
     */
    public MethodMap(Class cls)
    {
        // Walks up to but not including Object. Superclasses come after the class itself, so for
        // an overridden method the superclass's declaration replaces the subclass's in both maps.
        for (Class type = cls;
                type != null && type != Object.class;
                type = type.getSuperclass())
        {
            Method[] m = type.getDeclaredMethods();
            for (int i = 0; i < m.length; i++)
            {
                // only public or protected methods are included.
                int mod = m[i].getModifiers();
                // Private and package-private methods are skipped.
                if ((mod & (java.lang.reflect.Modifier.PUBLIC
                            | java.lang.reflect.Modifier.PROTECTED)) == 0)
                {
                    continue;
                }
                bySignature.put(makeKey(m[i]), m[i]);
                // Of overloaded methods, byName keeps the last one put.
                byName.put(m[i].getName(), m[i]);
            }
        }
    }

    /**
     * create a key for method - as methods are polymorphic,
     * we have a key build up from the name and the class names of the 
     * parameters. 
     */

    static String makeKey(java.lang.reflect.Method m)
    {
        // Example key: "foo:int:java.lang.String". Array types appear in getName form, such as
        // "[I".
        StringBuffer key = new StringBuffer(m.getName());
        Class[] p = m.getParameterTypes();
        for (int i = 0; i < p.length; i++)
        {
            key.append(":" + p[i].getName());
        }
        return key.toString();
    }

    /**
     * return the method with the given signature (name and parameter types),
     * or null.
     */

    public Method getBySignature(Method m)
    {
        return (Method)bySignature.get(makeKey(m));
    }

    /**
     * return a method observing name,
     * or null.
     */

    public Method getByName(String n)
    {
        return (Method)byName.get(n);
    }

    /**
     * return an array of methods whose signature starts with the given
     * string, ordered on signature.
     * if the argument is null or empty, all available methods are returned.
     */

    static Method[] emptyMethodArray = new Method[0];

    public Method[] getByPrefix(String prefix)
    {
        if (prefix == null || prefix.length() == 0)
        {
            return (Method[])bySignature.values().toArray(emptyMethodArray);
        }
        StringBuffer sb = new StringBuffer(prefix);
        // The upper bound bumps the last character: "get" gives "geu", so the range holds every
        // key starting with "get". Since keys begin with the name, "foo" also matches "foobar".
        int idx = prefix.length() - 1;
        sb.setCharAt(idx, (char)(prefix.charAt(idx) + 1));
        Map range = bySignature.subMap(prefix, sb.toString());
        return (Method[])range.values().toArray(emptyMethodArray);
    }
}
