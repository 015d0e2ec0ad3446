/*
 * Models an outbound resource adapter. The transaction support level and the reauthentication flag
 * are plain fields, while security permissions, authentication mechanisms and connection
 * definitions exist only as child elements and are looked up by type on each call. Each typed
 * getter loads its interface once with Class.forName, caches it in a static field and passes a
 * TypePredicate to selectModelElements.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.AuthenticationMechanism;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.SecurityPermission;
import com.obnefen.eas.api.metamodel.TypePredicate;

public class DefaultOutboundResourceAdapter extends AbstractNamespace implements OutboundResourceAdapter
{
    protected String transactionSupportLevel;
    protected boolean reauthenticationSupport;

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    /**
     * The level is interned, so equal values share one String instance. Null is stored as it is,
     * because calling intern on null would throw.
     */
    public void setTransactionSupportLevel(String transactionSupportLevel)
    {
        if (transactionSupportLevel == null)
        {
            this.transactionSupportLevel = null;
        }
        else
        {
            this.transactionSupportLevel = transactionSupportLevel.intern();
        }
    }

    public String getTransactionSupportLevel()
    {
        return transactionSupportLevel;
    }

    public void setReauthenticationSupport(boolean reauthenticationSupport)
    {
        this.reauthenticationSupport = reauthenticationSupport;
    }

    public boolean getReauthenticationSupport()
    {
        return reauthenticationSupport;
    }

    /**
     * Lazily filled cache for the SecurityPermission interface, shared by all instances and null
     * until the first getSecurityPermissions call. The two fields below work the same way for
     * their own getters.
     */
    static Class securityPermissionClass;

    static Class authenticationMechanismClass;

    static Class connectionDefinitionClass;

    public SecurityPermission[] getSecurityPermissions()
    {
        Class t;

        t = securityPermissionClass;
        if (null == t)
        {
            try
            {
                t = Class
                        .forName("com.obnefen.eas.api.metamodel.SecurityPermission");
            }
            catch (ClassNotFoundException e)
            {
                // The checked exception becomes an unchecked NoClassDefFoundError with the same
                // message, so the getter declares no throws clause and callers see a linkage
                // error.
                throw new NoClassDefFoundError(e.getMessage());
            }
            securityPermissionClass = t;
        }
        // The zero-length SecurityPermission array is passed with the predicate as the typed array
        // for the result, which matches the cast in front.
        return (SecurityPermission[]) selectModelElements(new TypePredicate(t), new SecurityPermission[0]);
    }

    public AuthenticationMechanism[] getAuthenticationMechanisms()
    {
        Class t;

        t = authenticationMechanismClass;
        if (null == t)
        {
            try
            {
                t = Class
                        .forName("com.obnefen.eas.api.metamodel.AuthenticationMechanism");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            authenticationMechanismClass = t;
        }
        return (AuthenticationMechanism[]) selectModelElements(new TypePredicate(t), new AuthenticationMechanism[0]);
    }

    public ConnectionDefinition[] getConnectionDefinitions()
    {
        Class t;

        t = connectionDefinitionClass;
        if (null == t)
        {
            try
            {
                t = Class
                        .forName("com.obnefen.eas.api.metamodel.ConnectionDefinition");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            connectionDefinitionClass = t;
        }
        return (ConnectionDefinition[]) selectModelElements(new TypePredicate(t), new ConnectionDefinition[0]);
    }


}
