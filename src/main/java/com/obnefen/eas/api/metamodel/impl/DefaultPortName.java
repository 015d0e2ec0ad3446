/*
 * A port name element with no fields of its own; accept visits this node and then its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.PortName;

public class DefaultPortName extends AbstractXMLNamespaceAwareNamespace implements PortName
{
    public void accept(MetaModelVisitor visitor)
    {
        visitor.visit(this);
        visitChildren(visitor);
    }
}
