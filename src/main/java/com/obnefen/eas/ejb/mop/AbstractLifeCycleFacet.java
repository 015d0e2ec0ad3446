package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;
import com.obnefen.eas.ejb.api.LifeCycleFacet;

import javax.resource.spi.ConnectionEvent;

import org.apache.log4j.Category;

/**
 * Provides default implementations for the methods which
 * differentiate between instance life cycle implementations
 * in entity and stateful session beans.
 */

public class AbstractLifeCycleFacet
    implements LifeCycleFacet {

    private static final Category log 
    = Category.getInstance(AbstractLifeCycleFacet.class);

    /**
     * Called when a transaction begins, so resources already held can be enlisted in it.
     * Subclasses supply enlistExistingResources.
     */
    public void afterBegin (EjbInvocationBlock ib) {
	enlistExistingResources();
    }

    protected void enlistExistingResources() {
	// do nothing; this will be overriden
    }

    /**
     * The completion hooks deliberately do nothing here. Their throws Throwable clause lets
     * overriding subclasses propagate any failure to the caller.
     */
    public void beforeCompletion (EjbID id, 
				  InstanceMetaObject imo,
				  Object ejbObject,
				  boolean rollbackOnly) 
	throws Throwable {
	// do nothing; this will be overriden
    }

    public void afterCompletion (EjbID id, 
				 InstanceMetaObject imo,
				 Object ejbObject,
				 int status) 
	throws Throwable {
	// do nothing; this will be overriden
    }
    
    /**
     * Connection events are only logged at debug level here. No state changes on close, error or
     * local transaction events.
     */
    public void connectionCreated(ConnectionEvent ce) {
        // do nothing here
    }
    
    public void connectionClosed(ConnectionEvent ce) {
        if (log.isDebugEnabled())
            log.debug("connectionClosed()");
    }
    
    public void connectionErrorOccurred(ConnectionEvent ce) {
        if (log.isDebugEnabled())
            log.debug("connectionErrorOccurred()");
    }
    
    public void localTransactionCommitted(ConnectionEvent ce) {
        if (log.isDebugEnabled())
            log.debug("localTransactionCommitted()");
    }
    
    public void localTransactionRolledback(ConnectionEvent ce) {
        if (log.isDebugEnabled())
            log.debug("localTransactionRolledback()");
    }
    
    public void localTransactionStarted(ConnectionEvent ce) {
        if (log.isDebugEnabled())
            log.debug("localTransactionStarted()");
    }
}
