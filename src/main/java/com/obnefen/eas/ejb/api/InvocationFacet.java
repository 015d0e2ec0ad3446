package com.obnefen.eas.ejb.api;

/**
 * Type of facet (for method invocations) used in connection to the ejb interceptor mechanism.
 */
public interface InvocationFacet extends MetaObjectFacet
{
    /**
     * Returns nothing, so results and exceptions must go back through the invocation block.
     */
    public void invoke(EjbInvocationBlock invocation);
}
