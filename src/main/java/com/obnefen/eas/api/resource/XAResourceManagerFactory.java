package com.obnefen.eas.api.resource;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Referenceable;

/**
 * The resource manager factory is an interface representing a XA
 * compatible resource that can be bound into the JNDI name space.
 */
public interface XAResourceManagerFactory 
    extends Serializable, Referenceable
{
    /**
     * Creates an XAResourceManager instance.
     */
    public XAResourceManager createXAResourceManager( Properties params );
}
