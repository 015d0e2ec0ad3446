package com.obnefen.util.corba;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Base of a local object that stands for a servant: the servant is activated on the POA, and
 * this object takes over the reference's delegate, so it marshals as that CORBA reference while
 * local calls go straight to the subclass's methods. unexport deactivates the servant again.
 */
public abstract class POAObject extends ObjectImpl
{
    protected final Servant servant;
    protected final POA poa;

    protected POAObject(Servant servant, POA poa)
    {
        this.servant = servant;
        this.poa = poa;
        try
        {
            ObjectImpl ref;
            try
            {
                ref = (ObjectImpl) poa.servant_to_reference(servant);
            }
            catch (org.omg.PortableServer.POAPackage.ServantNotActive ex)
            {
                ref = (ObjectImpl) poa.id_to_reference(poa.activate_object(servant));
            }
            _set_delegate(ref._get_delegate());
        }
        catch (org.omg.CORBA.UserException ex)
        {
            throw new org.omg.CORBA.BAD_PARAM("cannot export servant: " + ex);
        }
    }

    public String[] _ids()
    {
        return servant._all_interfaces(poa, null);
    }

    /** Deactivates the servant; a servant no longer active is left as it is. */
    public void unexport()
    {
        try
        {
            poa.deactivate_object(poa.servant_to_id(servant));
        }
        catch (org.omg.CORBA.UserException ex)
        {
            // already gone
        }
    }
}
