/*
 * Implements ConnectionStrategy by calling a ClientAppClientAdministrator looked up through a
 * NamingService and narrowed for RMI-IIOP. The reference is fetched lazily and cached by
 * getAppClientAdministrator. checkForNewMessages and disconnectClient both go through it and turn
 * remote failures into an availability flag on an optional ClientConnectionManager instead of
 * exceptions.
 */
package com.obnefen.eas.client;

import com.obnefen.eas.api.clientcontainer.ClientAppClientAdministrator;
import com.obnefen.eas.api.clientcontainer.Message;
import com.obnefen.eas.api.container.NamingService;

import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class RMIConnectionStrategy
    implements ConnectionStrategy
{
    private static final Category log = Category.getInstance(RMIConnectionStrategy.class.getName());

    protected NamingService namingService;
    /**
     * Null until the first successful lookup. It stays null after a failed lookup, so the next
     * call looks it up again.
     */
    protected ClientAppClientAdministrator appClientAdministrator = null;
    /**
     * Default JNDI name for the administrator. It is protected, so a subclass can point lookups
     * elsewhere before the first call.
     */
    protected String appClientAdministratorJndiName = "com/obnefen/AppClientAdmin";

    protected ClientConnectionManager manager;

    public RMIConnectionStrategy(NamingService namingService)
    {
        this.namingService = namingService;
    }

    /**
     * The looked-up reference is cached. If the lookup fails, the error is logged, a
     * RemoteException is thrown and the next call tries the lookup again.
     */
    protected ClientAppClientAdministrator getAppClientAdministrator()
        throws RemoteException
    {
        if (appClientAdministrator == null)
        {
            try
            {
                Object objRef = namingService.cossLookup(appClientAdministratorJndiName);

                // PortableRemoteObject.narrow performs the RMI-IIOP-compatible cast. A plain Java
                // cast can fail on an IIOP stub.
                appClientAdministrator = (ClientAppClientAdministrator)
                    PortableRemoteObject.narrow(objRef, ClientAppClientAdministrator.class);
            } catch (NamingException ne)
            {
                log.error("Error while looking up AppClientAdministrator", ne);
            }
        }

        if (appClientAdministrator == null)
        {
            // A failed lookup surfaces as a RemoteException, so callers handle it the same way as
            // a failed remote call.
            throw new RemoteException("AppClientAdministrator " + appClientAdministratorJndiName + " not available");
        }
        return appClientAdministrator;
    }

    public Message[] checkForNewMessages(String appClientName, boolean isClientActive)
    {
        try
        {
            // A RemoteException from either the lookup or the call itself lands in the catch
            // below.
            Message[] messages = getAppClientAdministrator().checkForNewMessages(appClientName, isClientActive);
            if (manager != null)
            {
                manager.setServerCurrentlyAvailable(true);
            }
            return messages;
        } catch (RemoteException re)
        {
            if (manager != null)
            {
                manager.setServerCurrentlyAvailable(false);
            }
            // Callers get an empty array while the server is unreachable, and the manager is told
            // the server is down.
            return new Message[0];
        }
    }

    public void disconnectClient(String appClientName)
    {
        try
        {
            getAppClientAdministrator().disconnectClient(appClientName);
            if (manager != null)
            {
                manager.setServerCurrentlyAvailable(true);
            }
        } catch (RemoteException re)
        {
            if (manager != null)
            {
                manager.setServerCurrentlyAvailable(false);
            }
        }
    }

    /**
     * The manager is optional. With none set, both calls behave the same but report nothing.
     */
    public void setConnectionManager(ClientConnectionManager manager)
    {
        this.manager = manager;
    }

}
