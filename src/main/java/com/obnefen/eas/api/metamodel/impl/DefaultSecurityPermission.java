package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SecurityPermission;

public class DefaultSecurityPermission extends AbstractModelElement
    implements SecurityPermission
{
    ////////////////////////////////////////////////////////////////////////////
    // DefaultSecurityPermission-specific getters and setters

    /**
     * Sets the permission spec.
     */
    public void setSpec(String spec)
    {
        // The spec has no field of its own and is stored as the element's name, so setSpec and
        // setName overwrite each other.
        setName(spec);
    }

    /**
     * Returns the permission spec.
     */
    public String getSpec()
    {
        return getName();
    }

    ////////////////////////////////////////////////////////////////////////////
    // MetaModelElement operations

    /**
     * Accepts the visitor.
     * 
     * @param visitor
     * the visitor
     */
    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
    }

}
