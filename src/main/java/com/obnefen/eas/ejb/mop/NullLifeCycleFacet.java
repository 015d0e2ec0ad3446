/*
 * Supplies lifecycle callbacks that do nothing: each method has an empty body, so afterBegin,
 * beforeCompletion and afterCompletion leave the invocation block, the bean instance and the
 * transaction untouched.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.ejb.api.EjbID;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;

/**
 * Do-nothing lifecycle callbacks.
 */
public class NullLifeCycleFacet extends AbstractLifeCycleFacet
{
	public NullLifeCycleFacet()
	{
	}

	// ---------------------------------------------------------------------------------------
	// Interface implementation: LifeCycleFacet
	// ---------------------------------------------------------------------------------------

	public void afterBegin(EjbInvocationBlock ib)
	{
	}

	/**
	 * Ignores the rollbackOnly flag, so no bean code runs before commit or rollback.
	 */
	public void beforeCompletion(EjbID ejbid, InstanceMetaObject mo, Object instance, boolean rollbackOnly)
	{
	}

	public void afterCompletion(EjbID ejbid, InstanceMetaObject mo, Object instance, int status)
	{
	}
}
