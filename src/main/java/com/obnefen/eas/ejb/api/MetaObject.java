package com.obnefen.eas.ejb.api;

/**
 * Type of metaobject (for all) used in connection to the ejb interceptor mechanism.
 */
public interface MetaObject
{
    public boolean isInstanceMetaObject();

    public boolean isHomeMetaObject();

    public void setTransactionFacet(TransactionFacet homeTransactionFacet);
    public TransactionFacet getTransactionFacet();

    public void setSecurityFacet(SecurityFacet homeSecurityFacet);
    public SecurityFacet getSecurityFacet();

    /**
     * Entry point for an invocation; nothing is returned, so the outcome goes back through the
     * block.
     */
    public void handleInvocation(EjbInvocationBlock invocation);

}
