/*
 * Abstract base that fixes the selector remove(java.lang.Object) for subclasses that implement
 * primary-key removal for each bean kind.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbOperation;

public abstract class MOPEjbHomeRemoveByPrimaryKeyOperation extends MOPEjbHomeAPIOperation
{
	public MOPEjbHomeRemoveByPrimaryKeyOperation()
	{
		this.setSelector("remove(java.lang.Object)");
		this.setTransactionAttribute(EjbOperation.TX_ATTR_UNSPECIFIED);
	}
}
