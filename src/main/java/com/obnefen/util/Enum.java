package com.obnefen.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Enum
    implements Serializable
{
    protected Map symbols = new HashMap();

    /**
     * Inner class, so a serialized symbol carries its enclosing Enum.
     */
    class SymbolImpl
        implements Symbol, Serializable
    {
        String name;
        int value = Integer.MAX_VALUE;

        SymbolImpl(String name, int v)
        {
            this.name = name;
            value = v;
        }

        public String getName()
        {
            return name;
        }

        public int intValue()
        {
            return value;
        }

        public String toString()
        {
            return getName();
        }
    }

    /**
     * Creates a new symbol. A none-existing symbol is created and added to this
     * enum. A previously existing symbol with the same name causes an
     * IllegalArgumentException.
     *
     * @throws IllegalArgumentException if the symbol name is not unique.
     */
    public Symbol create(String name, int value)
    {
        // Names must be unique, but values are not checked. Symbols created without a value all
        // share Integer.MAX_VALUE.
        if (contains(name) == false)
        {
            Symbol result = new SymbolImpl(name, value);
            symbols.put(name, result);
            return result;
        }
        throw new IllegalArgumentException("Enum allready contains a symbol named: " + name);
    }

    /**
     * Creates a new symbol. A none-existing symbol is created and added to this
     * enum. A previously existing symbol with the same name causes an
     * IllegalArgumentException.
     *
     * @throws IllegalArgumentException if the symbol name is not unique.
     */
    public Symbol create(String name)
    {
        return create(name, Integer.MAX_VALUE);
    }

    public boolean contains(Symbol c)
    {
        Iterator iterator = symbols.values().iterator();
        while (iterator.hasNext())
        {
            // Identity comparison. A symbol from another Enum, or a deserialized copy, is not
            // contained even if its name matches.
            if (iterator.next() == c)
                return true;
        }
        return false;
    }

    public boolean contains(String name)
    {
        return symbols.containsKey(name);
    }

    public void check(Symbol s)
    {
        if (s != null)
        {
            // A null symbol is rejected before the lookup. A symbol not in this Enum fails with
            // "<name> is not a valid symbol".
            check(s, s.getName() + " is not a valid symbol");
        }
        else throw new IllegalArgumentException("Symbol was null object");
    }

    public void check(Symbol s, String msg)
    {
        check(s, new IllegalArgumentException(msg));
    }

    public void check(Symbol s, RuntimeException e)
    {
        if (contains(s) == false)
            throw e;
    }

    public Symbol[] getSymbols()
    {
        // Order follows HashMap iteration, not creation order.
        Symbol[] result = new Symbol[symbols.size()];
        symbols.values().toArray(result);
        return result;
    }

    public Symbol getSymbol(String name)
    {
        return (Symbol) symbols.get(name);
    }
}
