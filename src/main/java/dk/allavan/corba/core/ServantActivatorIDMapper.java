/*
 * Adds a ServantActivator to RETAIN mapping, so servants are incarnated on first request and
 * etherealized when removed. locate tries the inherited lookup first; on OBJECT_NOT_EXIST it calls
 * incarnate while holding the idToServantMap lock, stores a new entry and activates it.
 * Deactivation through the inherited __deactivate and destroy with etherealize both reach the
 * activator's etherealize, together with a flag saying whether the servant is still bound to other
 * ids. Until setServantManager has been called, a missing id simply propagates OBJECT_NOT_EXIST.
 */
package dk.allavan.corba.core;

import java.util.Iterator;

import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantActivatorHelper;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;

/**
 * ServantIDMapper using RETAIN and a ServantActivator.
 */

class ServantActivatorIDMapper extends RetainIDMapper
{
    /**
     * Null until setServantManager runs; it can be set only once.
     */
    ServantActivator activator;

    /**
     * A second call raises OBJ_ADAPTER, and so does a manager whose narrow result is null.
     */
    void setServantManager(ServantManager manager) throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        if (activator != null)
            throw new org.omg.CORBA.OBJ_ADAPTER("servant manager already set");

        activator = ServantActivatorHelper.narrow(manager);

        if (activator == null)
            throw new org.omg.CORBA.OBJ_ADAPTER("not ServantActivator");
    }

    ServantActivatorIDMapper(POAPolicies policies, ORB orb, POA poa)
    {
        super(policies, orb, poa);
    }

    /**
     * Computes remaining_activations before notifying the activator. Without a reverse map every
     * entry is scanned for the same servant instance; with one, the reverse map answers directly.
     */
    protected void etherealize(OID oidKey, POA poa, Servant servant, boolean cleanup)
    {
        if (activator != null)
        {
            boolean remaining_activations = false;

            if (servantToIdMap == null)
            {
                Iterator it = idToServantMap.values().iterator();
                while (it.hasNext())
                {
                    ServantEntry ent = (ServantEntry)it.next();
                    if (ent != null)
                    {
                        // Each entry is read under its own lock, the same lock destroy holds while
                        // it clears entries.
                        synchronized (ent)
                        {
                            Servant s = ent.getServant();
                            if (s == servant)
                            {
                                remaining_activations = true;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                remaining_activations = servantToIdMap.containsKey(servant);
            }

            activator.etherealize(oidKey.data, poa, servant, cleanup, remaining_activations);
        }
    }

    /**
     * When a servant manager is set and etherealization was requested, each entry is removed,
     * cleared and etherealized with cleanup true before the superclass destroy runs.
     */
    public void destroy(POA poa, boolean etherealize)
    {
        if (poa.servantManager != null && etherealize)
        {
            Iterator it = idToServantMap.keySet().iterator();
            while (it.hasNext())
            {
                OID key = (OID)it.next();
                ServantEntry ent = (ServantEntry)idToServantMap.get(key);
                if (ent != null)
                {
                    synchronized (ent)
                    {
                        // The entry is removed before etherealize so the remaining-activations
                        // check only sees other ids that still use this servant.
                        idToServantMap.remove(key);
                        Servant servant = ent.getServant();
                        ent.clearServant();
                        etherealize(key, poa, servant, true);
                    }
                }
            }
        }
        super.destroy(poa, etherealize);
    }

    public Servant locate(byte[] oid, POA poa, 
                          String operation, CookieHolder cookieH)
        throws LocationForwardException
    {
        // The loop retries the inherited lookup whenever another thread has activated the id
        // between the miss and taking the lock.
        for (;;)
        {
            try
            {
                return super.locate(oid, poa, operation, cookieH);
            }
            catch (org.omg.CORBA.OBJECT_NOT_EXIST ex)
            {
                if (activator == null)
                    throw ex;

                OID oidKey = new OID(oid);
                // Holding the map lock serializes incarnation, so concurrent requests for the same
                // id do not call incarnate twice.
                synchronized (idToServantMap)
                {
                    // The id appeared while this thread waited for the lock, so the next pass
                    // finds it through the normal lookup.
                    if (idToServantMap.containsKey(oidKey))
                        continue;
                    if (activator == null)
                        throw new org.omg.CORBA.OBJ_ADAPTER("no ServantActivator for this POA");

                    Servant servant = null;

                    try
                    {
                        servant = activator.incarnate(oid, poa);
                    }
                    catch (org.omg.PortableServer.ForwardRequest ex1)
                    {
                        // A ForwardRequest from incarnate becomes a LocationForwardException built
                        // from the IOR of the forward reference's delegate.
                        org.omg.CORBA.portable.ObjectImpl ref = (org.omg.CORBA.portable.ObjectImpl)ex1.forward_reference;

                        ObjectDelegate d = (ObjectDelegate)ref._get_delegate();
                        throw new LocationForwardException(d.__ior(), false);
                    }

                    if (servant == null)
                        throw new org.omg.CORBA.OBJ_ADAPTER("ServantActivator::incarnate returned null");

                    // Rejects a servant already mapped to any id in the reverse map.
                    if (servantToIdMap != null && servantToIdMap.get(servant) != null)
                    {
                        throw new org.omg.CORBA.OBJ_ADAPTER("ServantActivator::incarnate returned existing servant");
                    }

                    // Checks that any entry already present for the id holds the servant just
                    // incarnated.
                    ServantEntry ent = (ServantEntry)idToServantMap.get(oidKey);
                    if (ent != null && ent.getServant() != servant)
                        throw new org.omg.CORBA.OBJ_ADAPTER("ServantActivator::incarnate active object table mismatch");

                    ent = new ServantEntry(servant);

                    // The entry goes into the map before __activate, and both happen under the
                    // lock, so waiting threads see the finished activation.
                    idToServantMap.put(oidKey, ent);
                    __activate(oidKey, servant);
                    return servant;
                }
            }
        }
    }
}
