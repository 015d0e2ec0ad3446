/*
 * Maps object ids to servants for a POA that retains servants, building on the active object map
 * of DefaultServantIDMapper and falling back to the POA's default servant. __deactivate lets the
 * superclass remove the entry and then calls the etherealize hook, which does nothing here and is
 * overridden by ServantActivatorIDMapper. locate returns a mapped servant first, then the default
 * servant under the default-servant policy. Otherwise it raises OBJECT_NOT_EXIST, which the
 * activator subclass catches to incarnate a servant.
 */
package dk.allavan.corba.core;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * ServantIDMapper using RETAIN semantics.
 */

class RetainIDMapper extends DefaultServantIDMapper
{
    RetainIDMapper(POAPolicies policies, ORB orb, POA poa)
    {
        super(policies, orb, poa);
    }

    void __deactivate(POA poa, OID oidKey, ServantEntry ent)
    {
        // The servant is read before the superclass deactivation so the hook still receives it;
        // cleanup is false because this is a single deactivation, not POA destruction.
        org.omg.PortableServer.Servant servant = ent.getServant();
        super.__deactivate(poa, oidKey, ent);
        etherealize(oidKey, poa, servant, false);
    }

    /**
     * Hook called after each deactivation; empty here, so a plain RETAIN POA discards servants
     * without notifying anyone.
     */
    protected void etherealize(OID oidKey, POA poa, Servant servant, boolean cleanup)
    {
    }

    public void destroy(POA poa, boolean etherealize)
    {
        super.destroy(poa, etherealize);
    }

    public void etherealize(POA poa)
    {
        // Etherealizing the whole POA is the same as destroying it with etherealize set to true.
        destroy(poa, true);
    }

    byte[] servant_to_id(Servant servant, Current current)
    {
        byte[] oid = super.servant_to_id(servant, current);
        Servant defaultServant = poa.defaultServant;

        // The fallback applies only when the active object map has no id for the servant and a
        // default servant exists.
        if (oid == null && defaultServant != null)
        {
            // A servant that is neither mapped nor the default servant has no id.
            if (defaultServant != servant)
                return null;

            POACurrent curr = (POACurrent)current;

            // The default servant has no id of its own, so an id is only known while it is serving
            // a request; the id of that request is returned, otherwise the result stays null.
            if (curr.__serverInvocationActive() && servant == curr.__getServant())
            {
                try
                {
                    oid = curr.get_object_id();
                }
                catch (org.omg.PortableServer.CurrentPackage.NoContext ex)
                {
                    // NoContext is treated as fatal because the current reported an active
                    // invocation just before.
                    orb.__fatal(ex);
                }
            }
        }

        return oid;
    }

    Servant id_to_servant(byte[] oid, boolean flag)
    {
        Servant servant = super.id_to_servant(oid, flag);

        // The default servant is returned for unmapped ids only when the POA has the
        // USE_DEFAULT_SERVANT policy.
        if (servant == null && policies.hasUseDefaultServantPolicy() && poa.defaultServant != null)
            servant = poa.defaultServant;

        return servant;
    }

    public Servant locate(byte[] oid, POA poa, 
                          String operation, CookieHolder cookieH)
        throws LocationForwardException
    {
        Servant servant = id_to_servant(oid, true);

        if (servant != null)
            return servant;

        if (policies.hasUseDefaultServantPolicy())
        {
            if (poa.defaultServant != null)
                return poa.defaultServant;
            else
                throw new org.omg.CORBA.OBJ_ADAPTER("no default servant");
        }

        // With no mapping and no default-servant policy the object does not exist; subclasses
        // catch this exception to take other paths.
        throw new org.omg.CORBA.OBJECT_NOT_EXIST();
    }
}
