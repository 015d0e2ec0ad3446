package dk.allavan.corba.core;

import org.omg.PortableServer.Servant;

/**
 * A servant handed to a colocated stub. Calls through it are mediated by its POA, which sets up
 * the POA current and the servant manager around each call, until the object is deactivated.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    final POA poa;
    final byte[] oid;
    final Servant original_servant;
    final boolean mediated = true;
    private volatile boolean deactivated;

    ServantObject(POA poa, byte[] oid, Servant servant)
    {
        this.poa = poa;
        this.oid = oid;
        this.original_servant = servant;
        this.servant = servant;
    }

    boolean isDeactivated()
    {
        return deactivated;
    }

    void setDeactivated(boolean value)
    {
        deactivated = value;
    }

    /**
     * Enters the POA for one colocated call; null when the object went away meanwhile.
     */
    ServantObject preinvoke(String operation)
    {
        if (deactivated)
            return null;
        poa.__preinvoke(operation, oid, original_servant, null);
        return this;
    }

    void postinvoke()
    {
        poa.__postinvoke();
    }
}
