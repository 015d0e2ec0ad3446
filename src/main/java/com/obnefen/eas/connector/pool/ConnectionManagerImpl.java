/*
 * Gives a resource adapter's connection factory its connection manager. Each allocation goes to
 * the pool together with the resource reference and a subject built once in the constructor. The
 * subject exists only for container authorization: it holds one password credential tied to the
 * pool's connection factory. Otherwise it is null.
 */
package com.obnefen.eas.connector.pool;

import com.obnefen.eas.api.metamodel.ResourceReference;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.apache.log4j.Category;

public class ConnectionManagerImpl implements ConnectionManager, Serializable
{
    /**
     * log
     */
    private final static Category log = Category
            .getInstance(ConnectionManagerImpl.class);

    /**
     * resourceReference
     */
    private ResourceReference resourceReference;

    /**
     * containerManagedSubject
     */
    private Subject containerManagedSubject;

    /**
     * pool
     */
    private OutboundResourceAdapterServiceImpl pool;

    /**
     * ConnectionManagerImpl
     * 
     * @param pool
     * @param resourceReference
     * @param user
     * @param pass
     */
    public ConnectionManagerImpl(OutboundResourceAdapterServiceImpl pool,
            ResourceReference resourceReference, String user, String pass)
    {
        this.pool = pool;
        this.resourceReference = resourceReference;

        // When the reference names a user, its user and its password, even a null one, replace the
        // constructor arguments.
        if (resourceReference.getUsername() != null)
        {
            user = resourceReference.getUsername();
            pass = resourceReference.getPassword();
        }

        if (ResourceReference.AUTHORIZATION_CONTAINER == resourceReference
                .getAuthorization())
        {
            containerManagedSubject = new Subject();
            // pass must be non-null here, or toCharArray throws.
            PasswordCredential storedPc = new PasswordCredential(user,
                    pass.toCharArray());
            // The credential is bound to the pool's factory, which matches the factory the pool
            // allocates with.
            storedPc.setManagedConnectionFactory(pool
                    .getManagedConnectionFactory());
            containerManagedSubject.getPrivateCredentials().add(storedPc);
        }
    }

    /**
     * allocateConnection
     * 
     * @param mcf
     * @param cri
     * @return Object
     * @throws ResourceException
     */
    @Override
    public Object allocateConnection(ManagedConnectionFactory mcf,
            ConnectionRequestInfo cri) throws ResourceException
    {
        try
        {
            // Exceptions are logged and rethrown unchanged; allocateConnection declares no other
            // checked exception.
            return pool.allocateConnection(mcf, cri, containerManagedSubject,
                    resourceReference);
        }
        catch (ResourceException e)
        {
            log.warn("allocateConnection", e);
            throw e;
        }
        catch (RuntimeException e)
        {
            log.warn("allocateConnection", e);
            throw e;
        }
    }

    /**
     * getSubject
     * 
     * @return Subject
     */
    public Subject getSubject()
    {
        // Returns null unless the reference asks for container authorization.
        return containerManagedSubject;
    }
}
