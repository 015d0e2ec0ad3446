/*
 * Represents a portlet mode as a meta-model element with no state of its own; accept visits only
 * this element and never descends to children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortletMode;

public class DefaultPortletMode extends AbstractModelElement
    implements PortletMode
{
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
