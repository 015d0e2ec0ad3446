package com.obnefen.eas.ejb.api;

/**
 * Type of facet (for MetaObject instances) used in connection to the ejb interceptor mechanism.
 */
public interface TransactionFacet extends MetaObjectFacet
{
    /**
     * Paired with afterInvocation; transaction changes must go onto the block, since nothing is
     * returned.
     */
    public void beforeInvocation(EjbInvocationBlock invocation);

    public void afterInvocation(EjbInvocationBlock invocation);
}
