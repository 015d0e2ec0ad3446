/*
 * Implements NO_RETAIN mapping by asking a ServantLocator for a servant on each request; nothing
 * is stored between requests. locate calls the locator's preinvoke, and postinvoke forwards the
 * operation name, id, cookie and servant back to it. Under the default-servant policy the plain
 * NoRetain lookup is used and the locator is not called. getServantObject wraps locate for a
 * lookup outside a request and turns any system exception into a null result.
 */
package dk.allavan.corba.core;

import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;

/**
 * ServantIDMapper using NO_RETAIN and a ServantLocator.
 */

class ServantLocatorIDMapper extends NoRetainIDMapper
{
    ServantLocator locator;

    ServantLocatorIDMapper(POAPolicies policies, ORB orb, POA poa)
    {
        super(policies, orb, poa);
    }

    /**
     * A manager that is not a ServantLocator leaves locator null and raises OBJ_ADAPTER; a second
     * call is also rejected.
     */
    void setServantManager(ServantManager manager)
        throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        if (locator != null)
            throw new org.omg.CORBA.OBJ_ADAPTER("servant manager already set");

        if (manager instanceof ServantLocator)
            locator = (ServantLocator)manager;

        if (locator == null)
            throw new org.omg.CORBA.OBJ_ADAPTER("not ServantLocator");
    }

    Servant locate(byte[] oid, POA poa, 
                   String operation, CookieHolder cookieH)
    throws LocationForwardException
    {
        // With the default servant policy the NoRetain lookup is used
        if (policies.hasUseDefaultServantPolicy())
            return super.locate(oid, poa, operation, cookieH);

        if (locator == null)
            throw new org.omg.CORBA.OBJ_ADAPTER("not ServantLocator");

        Servant result = null;

        try
        {
            // Under the ServantLocator contract, the cookie that preinvoke stores is the one the
            // locator expects back in postinvoke.
            result = locator.preinvoke(oid, poa, operation, cookieH);
        }
        catch (org.omg.PortableServer.ForwardRequest ex)
        {
            // A ForwardRequest is converted into a LocationForwardException carrying the IOR of
            // the forward reference.
            org.omg.CORBA.portable.ObjectImpl ref = (org.omg.CORBA.portable.ObjectImpl)ex.forward_reference;

            ObjectDelegate d = (ObjectDelegate)ref._get_delegate();
            throw new LocationForwardException(d.__ior(), false);
        }

        if (result == null)
            throw new org.omg.CORBA.OBJ_ADAPTER("ServantLocator::preinvoke returned null");

        // The ORB delegate is attached to the servant before it is returned for dispatch.
        orb.set_delegate(result);
        return result;
    }

    void postinvoke(POA poa, Servant servant, String opName, byte[] oid, Object cookie)
    {
        // No postinvoke call is made when no locator was ever set.
        if (locator != null)
            locator.postinvoke(oid, poa, opName, cookie, servant);
    }

    public synchronized ServantObject getServantObject(POA poa,
                                                       byte[] oid,
                                                       Policies policies) 
    throws LocationForwardException
    { 
        try
        {
            CookieHolder cookie = null;
            org.omg.PortableServer.Servant servant = null;
            
            // An empty operation name and no cookie holder are passed, since no request is being
            // dispatched.
            servant = locate(oid, poa, "", cookie);
        
            return new ServantObject(poa, oid, servant);
        }
        catch (org.omg.CORBA.SystemException e)
        {
        }

        return null;      
    }

}
