package dk.allavan.corba.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * An argument or result of a DII request: name, value and the ARG_IN/ARG_OUT/ARG_INOUT flags.
 */
class NamedValueImpl extends NamedValue
{
    private final String name;
    private final Any value;
    private final int flags;

    NamedValueImpl(String name, Any value, int flags)
    {
        this.name = name;
        this.value = value;
        this.flags = flags;
    }

    public String name()
    {
        return name;
    }

    public Any value()
    {
        return value;
    }

    public int flags()
    {
        return flags;
    }
}
