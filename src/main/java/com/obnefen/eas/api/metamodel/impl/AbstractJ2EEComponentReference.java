/*
 * Empty abstract base that joins the model element implementation with the J2EEComponentReference
 * interface.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.J2EEComponentReference;

public abstract class AbstractJ2EEComponentReference extends AbstractModelElement
    implements J2EEComponentReference
{
    /*
     *  constructors
     */
    public AbstractJ2EEComponentReference()
    {
    }
}
