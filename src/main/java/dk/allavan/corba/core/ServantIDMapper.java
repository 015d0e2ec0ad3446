/*
 * Abstract base for the per-POA bookkeeping between object ids and servants; make selects the
 * concrete subclass from the POA's policies. The checks in make run in a fixed order, so that
 * order decides which subclass is built. For example, RETAIN with USE_SERVANT_MANAGER passes the
 * persistent and active-map-only checks and returns ServantActivatorIDMapper. A NO_RETAIN POA
 * without a servant manager falls through every check to NoRetainIDMapper. The POA routes
 * activation, lookup, request dispatch (locate, preinvoke, postinvoke) and destruction through the
 * chosen instance.
 */
package dk.allavan.corba.core;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;

/**
 * Keep track of servant and servant ids for a poa.
 */

abstract class ServantIDMapper
{
    /**
     * By default a servant manager is refused with WrongPolicy; only the activator and locator
     * subclasses override this.
     */
    void setServantManager(ServantManager manager)
        throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        throw new WrongPolicy();
    }

    abstract void destroy(POA poa, boolean etherealize);

    abstract void deactivate(POA poa, byte[] oid) throws org.omg.PortableServer.POAPackage.WrongPolicy;

    abstract void activate(byte[] oid, Servant servant)
        throws ObjectAlreadyActive, org.omg.PortableServer.POAPackage.WrongPolicy;

    abstract byte[] servant_to_id(Servant servant, Current current);

    abstract Servant id_to_servant(byte[] oid, boolean active);

    abstract Servant locate(byte[] oid, POA poa, String operation, CookieHolder cookieH)
        throws LocationForwardException;

    abstract ServantObject getServantObject(POA poa, byte[] oid, Policies policies) 
    throws LocationForwardException;
    
    abstract void preinvoke(byte[] oid);

    abstract void postinvoke(POA poa, Servant servant, String opName, byte[] oid, Object cookie);

    static ServantIDMapper make(POAPolicies policies, ORB orb, POA poa)
    {
        // Persistent POAs are rejected first, whatever their other policies.
        if (policies.hasPersistentPolicy())
        {
            throw new org.omg.CORBA.NO_IMPLEMENT("persistent POA");
        }

        // USE_ACTIVE_OBJECT_MAP_ONLY takes precedence over the retention policy.
        if (policies.hasUseActiveObjectMapOnlyPolicy())
        {
            return new DefaultServantIDMapper(policies, orb, poa);
        }

        if (policies.hasUseServantManagerPolicy())
        {
            if (policies.hasRetainPolicy())
            {
                return new ServantActivatorIDMapper(policies, orb, poa);
            }
            else
            {
                return new ServantLocatorIDMapper(policies, orb, poa);
            }
        }

        if (policies.hasRetainPolicy())
        {
            return new RetainIDMapper(policies, orb, poa);
        }

        return new NoRetainIDMapper(policies, orb, poa);
    }
}
