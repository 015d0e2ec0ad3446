/*
 * Immutable policy object that holds a servant retention value and reports policy type 21. copy
 * returns this because the value cannot change after construction, and destroy has nothing to
 * release.
 */
package dk.allavan.corba.core;

import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * ServantRetention policy
 */

final class ServantRetentionPolicy extends org.omg.CORBA.LocalObject implements org.omg.PortableServer.ServantRetentionPolicy
{
    private ServantRetentionPolicyValue value;

    ServantRetentionPolicy(ServantRetentionPolicyValue v)
    {
        value = v;
    }

    public ServantRetentionPolicyValue value()
    {
        return value;
    }

    public int policy_type()
    {
        return 21;
    }

    public org.omg.CORBA.Policy copy()
    {
        return this;
    }

    public void destroy()
    {
    }
}
