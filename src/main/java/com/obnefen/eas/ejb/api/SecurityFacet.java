package com.obnefen.eas.ejb.api;

/**
 * Type of facet (for method invocations) used in connection to the ejb interceptor mechanism.
 */
public interface SecurityFacet extends MetaObjectFacet
{
	/**
	 * Paired with afterInvocation; neither returns anything, so outcomes go through the block.
	 */
	public void beforeInvocation(EjbInvocationBlock invocation);

	public void afterInvocation(EjbInvocationBlock invocation);
}
