package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.EjbJar;

/**
 * The EJB container of a system container.
 */
public interface EjbContainer extends J2EEContainer {

    public void addEjbJar(EjbJar ejbJar);
}
