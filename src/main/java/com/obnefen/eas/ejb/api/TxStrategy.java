package com.obnefen.eas.ejb.api;

/**
 * Type of interceptor used in connection to ejb services.
 */
public interface TxStrategy
{
	/** Called previous to invocation call in the interceptor chain. */
	public void beforeInvocation(EjbInvocationBlock invocation);
	/** Called after invocation call in the interceptor chain. */
	public void afterInvocation(EjbInvocationBlock invocation);
}
