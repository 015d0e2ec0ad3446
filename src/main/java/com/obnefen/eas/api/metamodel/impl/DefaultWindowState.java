/*
 * A model element with no properties of its own; accept only reports it to the visitor, with no
 * children to walk.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.WindowState;

public class DefaultWindowState
    extends AbstractModelElement implements WindowState
{
    // ~ Implementation of ModelElement

    public void accept( MetaModelVisitor v )
    {
        v.visit( this );
    }

}
