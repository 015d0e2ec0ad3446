/*
 * Models a SOAP role as a namespace-aware meta-model element holding one role string; accept
 * visits this element and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.SOAPRole;

public class DefaultSOAPRole extends AbstractXMLNamespaceAwareNamespace
    implements SOAPRole
{
    /**
     * Null until setRole is called; stored and returned unchanged.
     */
    protected String role;

    /**
     * Accepts the visitor.
     * 
     * @param visitor
     * the visitor
     */
    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public String getRole()
    {
        return this.role;
    }


}
