/*
 * Gives each J2EE component a settable J2EEContainer reference, stored as given and null until
 * set, on top of the inherited XML namespace behaviour.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.container.J2EEContainer;
import com.obnefen.eas.api.metamodel.J2EEComponent;

public abstract class AbstractJ2EEComponent extends AbstractXMLNamespaceAwareNamespace implements J2EEComponent
{
    protected J2EEContainer j2eeContainer;

    public AbstractJ2EEComponent()
    {
    }

    public void setJ2EEContainer(J2EEContainer container)
    {
        j2eeContainer = container;
    }

    public J2EEContainer getJ2EEContainer()
    {
        return j2eeContainer;
    }
}
