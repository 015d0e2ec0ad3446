/*
 * Wraps one pooled ManagedConnection and listens to its connection events. It tracks the resource
 * handles that share the connection, in a list that also serves as the lock for every handle
 * operation. Handles join through associateUserHandle or addResourceHandle. They leave through
 * removeResourceHandle or when the connection reports a closed handle, and removing the last one
 * calls the subclass's shareCountIsZero. A connection error asks the pool to destroy this
 * controller. In this class enlist and delist do nothing and isTransactional returns false.
 */
package com.obnefen.eas.connector.pool;

import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.resource.ResourceHandle;

import java.util.ArrayList;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Category;

public abstract class AbstractManagedConnectionController implements
        ConnectionEventListener
{
    /**
     * log
     */
    private final static Category log = Category
            .getInstance(AbstractManagedConnectionController.class);

    /**
     * connectorPool
     */
    OutboundResourceAdapterServiceImpl connectorPool;

    /**
     * resource handles currently associated with the managed connection
     */
    ArrayList connectedResourceHandles;

    /**
     * managedConnection
     */
    ManagedConnection managedConnection;

    /**
     * our relation to transactions
     */
    XAResource xaResource;

    /**
     * subject
     */
    Subject subject;

    /**
     * ConnectionRequestInfo
     */
    ConnectionRequestInfo cri;

    /**
     * AbstractManagedConnectionController
     * 
     * @param connectorPool
     * @param managedConnection
     * @param xaResource
     */
    public AbstractManagedConnectionController(
            OutboundResourceAdapterServiceImpl connectorPool,
            ManagedConnection managedConnection, XAResource xaResource)
    {
        this.connectorPool = connectorPool;
        this.managedConnection = managedConnection;
        // Registering here means closed and error events reach this controller from construction
        // until destroy removes the listener.
        managedConnection.addConnectionEventListener(this);
        this.xaResource = xaResource;
        // This list starts empty and is also the lock used by the methods that read or change it.
        this.connectedResourceHandles = new ArrayList();
    }

    /**
     * setSubject
     * 
     * @param subject
     */
    void setSubject(Subject subject)
    {
        this.subject = subject;
    }

    /**
     * getSubject
     * 
     * @return Subject
     */
    Subject getSubject()
    {
        return subject;
    }

    /**
     * getConnectorRequestInfo
     * 
     * @return ConnectionRequestInfo
     */
    ConnectionRequestInfo getConnectorRequestInfo()
    {
        return cri;
    }

    /**
     * setConnectionRequestInfo
     * 
     * @param cri
     */
    void setConnectionRequestInfo(ConnectionRequestInfo cri)
    {
        this.cri = cri;
    }

    /**
     * getPoolService
     * 
     * @return OutboundResourceAdapterServiceImpl
     */
    OutboundResourceAdapterServiceImpl getPoolService()
    {
        return connectorPool;
    }

    /**
     * prepareForReuse
     * 
     * @throws ResourceException
     */
    void prepareForReuse() throws ResourceException
    {
        // The handles are dropped without calling shareCountIsZero. If cleanup then throws
        // ResourceException, the list is already empty.
        connectedResourceHandles.clear();
        managedConnection.cleanup();
    }

    /**
     * destroy
     */
    void destroy()
    {
        // The listener is removed first, so events raised while destroying do not come back here.
        managedConnection.removeConnectionEventListener(this);
        connectorPool = null;
        // After this the controller must not be used again, because methods that touch the pool or
        // the handle list would meet null.
        connectedResourceHandles = null;

        try
        {
            // Any exception from destroy is logged as a warning and not rethrown.
            managedConnection.destroy();
        }
        catch (Exception e)
        {
            log
                    .warn("Failed to destroy managedConnection="
                            + managedConnection);
        }
    }

    /**
     * associate user handle
     * 
     * @param rh
     * @throws ResourceException
     */
    void associateUserHandle(ResourceHandleImpl rh) throws ResourceException
    {
        if (log.isDebugEnabled())
        {
            log.debug("associateConnection(); resourceHandle=" + rh);
        }

        // The connection is associated first, so if associateConnection throws, the handle is
        // neither added nor linked back to this controller.
        managedConnection.associateConnection(rh.getUserConnection());

        addResourceHandle(rh);
        // Gives the handle a back-reference, so it can reach the controller that now owns its
        // connection.
        rh.setManagedConnectionController(this);
    }

    /**
     * enlist
     * 
     * @param tx
     * @throws SystemException
     * @throws RollbackException
     */
    void enlist(Transaction tx) throws SystemException, RollbackException
    {
    }

    /**
     * delist
     * 
     * @param tx
     * @param suspend
     * @throws SystemException
     * @throws RollbackException
     */
    void delist(Transaction tx, boolean suspend) throws SystemException,
            RollbackException
    {
    }

    /**
     * getManagedConnection
     * 
     * @return ManagedConnection
     */
    ManagedConnection getManagedConnection()
    {
        return managedConnection;
    }

    /**
     * getActiveConnectionCount
     * 
     * @return int
     */
    int getActiveConnectionCount()
    {
        synchronized (connectedResourceHandles)
        {
            return connectedResourceHandles.size();
        }
    }

    /**
     * getConnector
     * 
     * @return Connector
     */
    Connector getConnector()
    {
        // Reads the pool's field directly, so it cannot be used once destroy has nulled the pool.
        return connectorPool.connector;
    }

    /**
     * getXAResource
     * 
     * @return XAResource
     */
    XAResource getXAResource()
    {
        return xaResource;
    }

    /**
     * sharecount callback
     */
    abstract void shareCountIsZero();

    /**
     * addResourceHandle
     * 
     * @param rh
     */
    void addResourceHandle(ResourceHandle rh)
    {
        synchronized (connectedResourceHandles)
        {
            connectedResourceHandles.add(rh);
        }
    }

    /**
     * removeResourceHandle
     * 
     * @param rh
     * @param warn
     */
    void removeResourceHandle(ResourceHandle rh, boolean warn)
    {
        synchronized (connectedResourceHandles)
        {
            // Removal uses equals and drops only the first match.
            boolean contained = connectedResourceHandles.remove(rh);
            if (contained)
            {
                // shareCountIsZero runs while the lock is held, and only when this removal emptied
                // the list; removing an absent handle only logs at debug level.
                if (connectedResourceHandles.size() == 0)
                {
                    shareCountIsZero();
                }
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("removeResourceHandle(): resourceHandle=" + rh
                            + " not contained in connectedResourceHandles");
                }
            }
        }
    }

    /**
     * isAssociated
     * 
     * @param rh
     * @return boolean
     */
    boolean isAssociated(ResourceHandle rh)
    {
        synchronized (connectedResourceHandles)
        {
            return connectedResourceHandles.contains(rh);
        }
    }

    /**
     * isTransactional
     * 
     * @return boolean
     */
    boolean isTransactional()
    {
        // Controllers of this base type report themselves as non-transactional.
        return false;
    }

    /**
     * connectionClosed
     * 
     * @param event
     */
    public void connectionClosed(ConnectionEvent event)
    {
        Object userConnection = event.getConnectionHandle();
        if (log.isDebugEnabled())
        {
            log.debug("connectionClosed(): managedConnection="
                    + managedConnection + ", activeConnectionCount="
                    + connectedResourceHandles.size());
        }

        // The handle is found by comparing user connections by identity.
        ResourceHandle rh = findResourceHandle(userConnection);

        if (rh != null)
        {
            // This may be the last handle, in which case shareCountIsZero is triggered.
            removeResourceHandle(rh);
        }
        else
        {
            // A closed event for an unknown user connection changes nothing and is only logged.
            log
                    .warn("connectionClosed(): no ResourceHandle matching usercon="
                            + userConnection);
        }
    }

    /**
     * ResourceHandle lookup
     * 
     * @param userConnection
     * @return ResourceHandle
     */
    ResourceHandle findResourceHandle(Object userConnection)
    {
        synchronized (connectedResourceHandles)
        {
            for (int i = 0; i < connectedResourceHandles.size(); i++)
            {
                ResourceHandle rh = (ResourceHandle) connectedResourceHandles
                        .get(i);
                // The comparison is by identity (==), not equals, so only the exact user
                // connection object matches.
                if (rh.getUserConnection() == userConnection)
                {
                    return rh;
                }
            }
            return null;
        }
    }

    /**
     * connectionErrorOccurred
     * 
     * @param event
     */
    public void connectionErrorOccurred(ConnectionEvent event)
    {
        if (log.isDebugEnabled())
        {
            log.debug("connectionErrorOccurred(): managedConnection="
                    + managedConnection + ", activeConnectionCount="
                    + connectedResourceHandles.size());
        }
        // The handles are not removed first; the pool decides what happens to them.
        connectorPool.destroyFromPool(this);
    }

    /**
     * localTransactionStarted
     * 
     * @param event
     */
    public void localTransactionStarted(ConnectionEvent event)
    {
        // Not needed, but OK
    }

    /**
     * localTransactionCommitted
     * 
     * @param event
     */
    public void localTransactionCommitted(ConnectionEvent event)
    {
        // Not needed, but OK
    }

    /**
     * localTransactionRolledback
     * 
     * @param event
     */
    public void localTransactionRolledback(ConnectionEvent event)
    {
        // Not needed, but OK
    }

    /**
     * toString
     * 
     * @return String
     */
    public String toString()
    {
        return super.toString() + ": {"
                + "activeConnectionCount="
                + ((connectedResourceHandles == null) ? 0
                        : connectedResourceHandles.size()) + ", "
                + "managedConnection=" + managedConnection + "xaResource="
                + xaResource + "}";
    }

    /**
     * removeResourceHandle - convenience method
     * 
     * @param impl
     */
    public void removeResourceHandle(ResourceHandle impl)
    {
        // The warn flag is always true on this path.
        removeResourceHandle(impl, true);
    }
}
