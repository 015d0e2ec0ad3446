package com.obnefen.eas.jta;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

/**
 * Tracks XAResources taking part in a transaction. The abstract methods are package-private, so
 * only subclasses in this package can be concrete.
 */
abstract public class XAResourceManager {
	/** Return whether a particular resource already is enrolled.
	 */
	abstract boolean hasResource(XAResource xa);
    
	/** Enlist a resource.
	 */
	abstract boolean enlistResource (XAResource xa)
		throws RollbackException, IllegalStateException, SystemException;

	/** Remove a resource.
	 */
	abstract boolean delistResource (XAResource xa, int flags)
		throws SystemException, IllegalStateException;

	abstract boolean isSameRM(XAResource xa) throws SystemException;

	/**
	 * Delist all DANGLING associations
	 */
	abstract void delistDanglingResources(int flags)
		throws IllegalStateException, SystemException;
}
