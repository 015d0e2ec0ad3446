/*
 * Represents one user connection handed to a component. It keeps the adapter's connection object,
 * the subject, request info, factory and shareability it was requested with, and the controller it
 * currently runs on. Activation and deactivation go through the pool strategy given at
 * construction, which may move the handle to another controller. Component destruction and adapter
 * errors detach it from its controller. Identity is a number taken from a class-wide counter, so
 * equals and hashCode ignore every other field.
 */
package com.obnefen.eas.connector.pool;

import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.resource.ResourceHandle;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.log4j.Category;

/**
 * ResourceHandle handle interface inside the Pool.
 * 
 */
class ResourceHandleImpl implements ResourceHandle
{
    private final static Category log = Category.getInstance(ResourceHandleImpl.class);

    /**
     * getConnector, getManagedConnection, getActiveConnectionCount and the two detach methods all
     * read through this, so it has to be set first.
     */
    AbstractManagedConnectionController managedConnectionController;

    /**
     * The strategy that activate and deactivate delegate to.
     */
    PoolStrategy poolStrategy;
    
    private Object                  userConnection;                
    private Object                  instanceKey;
    private Subject                 subject;
    private ConnectionRequestInfo   cri;
    private ManagedConnectionFactory        managedConnectionFactory;
    private boolean                 shareable = false;
    private long                    id;
    /**
     * Shared by all instances and advanced only under the class lock, so each handle gets a
     * distinct id even when created from several threads.
     */
    private static long             nextId = 0;
    
    
    ResourceHandleImpl(
            PoolStrategy poolStrategy,
            Object usercon,
            Subject subject,
            ConnectionRequestInfo cri,
            ManagedConnectionFactory mcf,
            boolean isShareable
    )
    {
        this.poolStrategy = poolStrategy;
        this.userConnection = usercon;
        this.subject = subject;
        this.cri= cri;
        this.managedConnectionFactory = mcf;
        this.shareable = isShareable;
        
        // Lock on the class object, because nextId is static and instance locks would not exclude
        // each other.
        synchronized (ResourceHandleImpl.class) 
        {
            this.id = nextId;
            nextId++;
        }
    }
    
    void setManagedConnectionController(AbstractManagedConnectionController mcc)
    {
        this.managedConnectionController = mcc;
    }
    
    AbstractManagedConnectionController getManagedConnectionController()
    {
        return managedConnectionController;
    }
    
    boolean isShareable()
    {
        return shareable;        
    }
    
    ManagedConnectionFactory getManagedConnectionFactory()
    {
        return managedConnectionFactory;
    }
    
    Subject getSubject()
    {
        return subject;        
    }
    
    ConnectionRequestInfo getConnectorRequestInfo()
    {
        return cri;        
    }
    
    public Connector getConnector()
    {
        return managedConnectionController.getConnector();
    }

    public ManagedConnection getManagedConnection()
    {
        return managedConnectionController.getManagedConnection();
    }
    
    public Object getUserConnection()
    {
        return userConnection;
    }

    /**
     * Asks the controller the handle currently runs on.
     */
    public int getActiveConnectionCount()
    {
        return managedConnectionController.getActiveConnectionCount();
    }

    /**
     * A ConnectorApplication instance that has used this pooled connection, has 
     * been destroyed.
     */
    public void componentDestroyed() throws ResourceException
    {
        // disconnect user handle from managed connection.
        managedConnectionController.removeResourceHandle(this);
    }

    /**
     * The Connector Resource Adapter has communicated an unrecoverable error on this 
     * pooled connection.
     */
    public void resourceManagerError(Throwable ex) throws ResourceException 
    {
        // disconnect user handle from managed connection.
        managedConnectionController.removeResourceHandle(this, false);        
    }
    
    /**
     * Set by the service before the connection is enlisted; it is null when the thread had no
     * invocation block or the block had no key.
     */
    void setInstanceKey(Object instanceKey) 
    {
        this.instanceKey = instanceKey;
    }
    
    public Object getInstanceKey()
    {
        return instanceKey;
    }
    
    /**
     * Activate the pooled connection.
     */     
    public void activate(Transaction tx) 
    throws ResourceException, SystemException, RollbackException
    {
        // The strategy may switch this handle to another controller before enlisting it.
        poolStrategy.activateResourceHandle(this, tx);
    }
    
    public void deactivate(Transaction tx, boolean suspend) 
    throws ResourceException, SystemException, RollbackException
    {  
        poolStrategy.deactivateResourceHandle(this, tx, suspend);
    }

    
    /**
     * The long id is narrowed to int, which only affects hashing; equals still compares the full
     * id.
     */
    public int hashCode()
    {
        return (int) id;        
    }

    /**
     * Two handles are equal only when they have the same id, so two handles wrapping the same user
     * connection are still different.
     */
    public boolean equals(Object o)
    {
        if (o == null)
            return false;

        if (o instanceof ResourceHandleImpl)
            if (((ResourceHandleImpl) o).id != id)
                return false;
            else
                return true;
        else
            return false;
    }

    public String toString()
    {
        // Starts from Object.toString, so the identity hash is included, followed by the user
        // connection and controller.
        return new StringBuffer(super.toString())
        .append(": {userConnection=")
        .append(userConnection)
        .append(", managedConnectionController=")
        .append(managedConnectionController)
        .append("}")
        .toString();
    }    
}
