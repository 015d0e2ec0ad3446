/*
 * Namespace with no fields of its own; accept visits it and then the children held by the
 * inherited namespace.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.GenericNamespace;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultGenericNamespace extends AbstractNamespace implements GenericNamespace {

    public void accept(MetaModelVisitor visitor) {

        visitor.visit(this);
        this.visitChildren(visitor);
    }

}
