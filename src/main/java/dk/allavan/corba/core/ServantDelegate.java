/*
 * Implements the portable servant Delegate by looking up the POACurrent of the request in progress
 * each time it is needed. For that reason poa, object_id and is_a work only while a request is
 * being served and raise OBJ_ADAPTER otherwise. this_object builds a reference from the current
 * object id when self is the servant being invoked; otherwise it asks the POA for
 * servant_to_reference. non_existent always reports false, and both interface queries raise
 * NO_IMPLEMENT.
 */
package dk.allavan.corba.core;

import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.Servant;

/**
 * Delegate for servants, resolved through the POA current
 */

class ServantDelegate implements org.omg.PortableServer.portable.Delegate
{
    ServantDelegate(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * The POACurrent is resolved from the ORB on every call; a missing entry becomes INITIALIZE.
     */
    private POACurrent current()
    {
        try
        {
            return (POACurrent)orb.resolve_initial_references("POACurrent");
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName ex)
        {
            throw new org.omg.CORBA.INITIALIZE(ex.getMessage());
        }
    }

    /**
     * Check if an object does not exist
     */
    public boolean non_existent(Servant self)
    {
        return false;
    }

    /**
     * Method to check whether this object supports a given repid
     */
    public boolean is_a(Servant self, String repid)
    {
        // short cut :-)
        if (repid.equals("IDL:omg.org/CORBA/Object:1.0"))
            return true;

        // The POA and id come from the current request and are needed by _all_interfaces.
        org.omg.PortableServer.POA poa = poa(self);
        byte[] oid = object_id(self);

        // The repid matches if it equals any interface the servant reports for this POA and id.
        String[] ids = self._all_interfaces(poa, oid);

        for (int i = 0; i < ids.length; i++)
            if (repid.equals(ids[i]))
                return true;

        return false;
    }

    /**
     * Get the interface of this object
     */

    public org.omg.CORBA.InterfaceDef get_interface(Servant self)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Get the interface definition of this object
     */
    public org.omg.CORBA.Object get_interface_def(Servant self)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Get a reference for this object
     */
    public org.omg.CORBA.Object this_object(Servant self)
    {
        POACurrent current = current();
        POA poa = (POA)poa(self);

        // Comparing instances shows whether self is the servant of the request in progress, in
        // which case the request's id can be used directly.
        if (current.__getServant() == self)
        {
            try
            {
                byte[] oid = current.get_object_id();
                String[] ifaces = self._all_interfaces(poa, oid);
                // The first reported interface becomes the type id of the reference; an empty list
                // falls back to the CORBA Object type id.
                if (ifaces.length > 0)
                    return poa.__createReference(oid, ifaces[0]);
                else
                    return poa.__createReference(oid, "IDL:omg.org/CORBA/Object:1.0");
            }
            catch (NoContext ex)
            {
                orb.__fatal(ex);
                return null;
            }
        }
        else
        {
            try
            {
                // Outside its own invocation the servant must already be active in the POA; both
                // POA exceptions are turned into OBJ_ADAPTER.
                return poa.servant_to_reference(self);
            }
            catch (org.omg.PortableServer.POAPackage.ServantNotActive ex)
            {
                throw new org.omg.CORBA.OBJ_ADAPTER(ex.getMessage());
            }
            catch (org.omg.PortableServer.POAPackage.WrongPolicy ex)
            {
                throw new org.omg.CORBA.OBJ_ADAPTER(ex.getMessage());
            }
        }
    }

    /**
     * Get the ObjectID of this object
     */
    public byte[] object_id(Servant self)
    {
        try
        {
            return current().get_object_id();
        }
        catch (NoContext ex)
        {
            throw new org.omg.CORBA.OBJ_ADAPTER(ex.getMessage());
        }
    }

    /**
     * Get the ORB of this object
     */
    public org.omg.CORBA.ORB orb(Servant self)
    {
        return orb;
    }

    /**
     * Get the adapter of this object
     */
    public org.omg.PortableServer.POA poa(Servant self)
    {
        try
        {
            return current().get_POA();
        }
        catch (NoContext context)
        {
            throw new org.omg.CORBA.OBJ_ADAPTER("no current POA");
        }
    }

    /**
     * Get the default adapter of this object
     */
    public org.omg.PortableServer.POA default_POA(Servant self)
    {
        try
        {
            // The root POA is resolved from the ORB; if it cannot be found the result is
            // INITIALIZE.
            return (POA)orb.resolve_initial_references("RootPOA");
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName name)
        {
            throw new org.omg.CORBA.INITIALIZE("no root poa!");
        }
    }

    /**
     * Given by the constructor, returned by orb and used to resolve POACurrent and RootPOA.
     */
    ORB orb;
}
