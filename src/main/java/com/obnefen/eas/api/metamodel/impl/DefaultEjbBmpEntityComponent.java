/*
 * Marks an entity bean with bean-managed persistence; all state comes from the entity base class,
 * and accept visits the bean before its children.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbBmpEntityComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEjbBmpEntityComponent extends AbstractEjbEntityComponent implements EjbBmpEntityComponent {
    public DefaultEjbBmpEntityComponent() {
    }

    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
        visitChildren(visitor);
    }
}
