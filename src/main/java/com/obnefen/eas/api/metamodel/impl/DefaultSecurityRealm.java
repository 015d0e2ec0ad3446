/*
 * Defines a security realm element whose principal and hash lookups throw
 * UnsupportedOperationException for every name; accept visits the element alone, with no children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SecurityRealm;

import java.security.Principal;

public class DefaultSecurityRealm extends AbstractModelElement
    implements SecurityRealm
{
    public Principal getPrincipal(String principalName)
    {
        throw new UnsupportedOperationException(
            "Operation must be supported by replacement class");
    }

    public String getHash(String principalName)
    {
        throw new UnsupportedOperationException(
            "Operation must be supported by replacement class");
    }

    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }
}
