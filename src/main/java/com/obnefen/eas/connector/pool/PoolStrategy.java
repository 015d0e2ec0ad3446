/*
 * Contract a pool strategy fulfils for the outbound service: createOrReuse hands out a controller
 * for a transaction, subject and request info; activate and deactivate move a handle's controller
 * into and out of a transaction; releaseToPool and destroyFromPool end a controller's use, either
 * keeping it for reuse or destroying it.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public interface PoolStrategy
{
    
    public void activateResourceHandle(ResourceHandleImpl rh, Transaction tx) 
    throws ResourceException, SystemException, RollbackException;

    
    public void deactivateResourceHandle(ResourceHandleImpl rh, Transaction tx, boolean suspend) 
    throws ResourceException, SystemException, RollbackException;

    public void releaseToPool(AbstractManagedConnectionController mcc);
    
    public void destroyFromPool(AbstractManagedConnectionController mcc);
    
    /**
     * isShareable together with a non-null tx decides whether a transactional strategy may return
     * a controller already bound to that transaction.
     */
    public AbstractManagedConnectionController 
        createOrReuseManagedConnectionController(
                Transaction tx,
                ManagedConnectionFactory mcf,
                ConnectionRequestInfo cri,
                Subject subject,
                boolean isShareable) throws ResourceException;
}
