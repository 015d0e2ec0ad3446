package com.obnefen.eas.ejb.api;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

/**
 * Type of facet (for MetaObject instances) used in connection to the ejb interceptor mechanism.
 */
public interface LifeCycleFacet extends MetaObjectFacet, ConnectionEventListener
{
    /** Called after begin() in a transaction */
    public void afterBegin(EjbInvocationBlock invocation);

    /** Called before completion of a transaction */
    public void beforeCompletion(EjbID ejbID, InstanceMetaObject instance, Object baselevelInstance, boolean rollbackOnly) throws Throwable;

    /** Called after a completion in a transaction */
    public void afterCompletion(EjbID ejbID, InstanceMetaObject instance, Object baselevelInstance, int status) throws Throwable;

    /**
     * Not among ConnectionEventListener's own callbacks; added here so implementers also hear of
     * created connections, besides closed, error and local transaction events.
     */
    public void connectionCreated(ConnectionEvent event);
}
