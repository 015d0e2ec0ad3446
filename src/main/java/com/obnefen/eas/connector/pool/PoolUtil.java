/*
 * Static helpers for the pool: one creates a managed connection from a factory, and the other two
 * compare subjects and request infos the way the free-connection and shareable-connection lookups
 * need, with two nulls counting as equal and one null as different.
 */
package com.obnefen.eas.connector.pool;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import org.apache.log4j.Category;

/**
 * Utility methods for the Pool Implementation. 
 */
public class PoolUtil 
{
    private static final Category log = Category.getInstance(PoolUtil.class);

    /**
     * Private so that only the static methods are used.
     */
    private PoolUtil()
    {
    }

    /**
     * Creates the connection through mcf.createManagedConnection with the given subject and
     * request info; a ResourceException from the adapter goes straight to the caller.
     */
    static ManagedConnection allocateNewManagedConnection(
            ManagedConnectionFactory mcf,
            ConnectionRequestInfo cri,
            Subject subject    
    ) throws ResourceException 
    {
        if (log.isDebugEnabled())
            log.debug("allocateNewManagedConnection() begin");

        ManagedConnection mc = mcf.createManagedConnection(subject, cri);
        
        if (log.isDebugEnabled())
            log.debug(new StringBuffer("allocateNewManagedConnection: result=")
                .append(mc)
                .toString());
        
        return mc;        
    }
    
    /**
     * The same reference, including both null, matches; exactly one null never matches; otherwise
     * Subject.equals decides.
     */
    static boolean subjectEquals(Subject s1, Subject s2)
    {
        if (s1 == s2)
            return true;
        
        if (s1 == null || s2 == null)            
            return false;
        
        return s1.equals(s2);                 
    }
    
    static boolean criEquals(ConnectionRequestInfo cri1, ConnectionRequestInfo cri2)
    {
        // Two ConnectionRequestInfo match if they are the same object or equal; a null
        // ConnectionRequestInfo only matches another null.

        if (cri1 == cri2)
            return true;
        
        if (cri1 == null || cri2 == null)
            return false;
        
        return cri1.equals(cri2);
    }
    
}
