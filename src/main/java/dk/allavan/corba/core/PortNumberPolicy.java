/*
 * Immutable local policy pairing a port number with a policy type chosen by the caller, so one
 * class can serve several type ids; copy returns this instance.
 */
package dk.allavan.corba.core;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

final class PortNumberPolicy extends LocalObject
        implements com.obnefen.eas.api.corba.PortNumberPolicy
{
    private final int value;
    private final int type;

    /**
     * Argument order is port first, then policy type.
     */
    PortNumberPolicy(int port, int type)
    {
        this.value = port;
        this.type = type;
    }

    public int port()
    {
        return value;
    }

    public int policy_type()
    {
        return type;
    }

    public Policy copy()
    {
        // the policy is immutable, so the same instance is shared
        return this;
    }

    public void destroy()
    {
        // noop
    }
}
