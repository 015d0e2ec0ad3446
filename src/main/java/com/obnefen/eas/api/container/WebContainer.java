package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.WebApplication;

/**
 * The web container of a system container.
 */
public interface WebContainer extends J2EEContainer {

    public void addWebApplication(WebApplication app);

    /**
     * Makes the EJB jar's web service endpoints known to the web container.
     */
    public void addEjbJar(EjbJar ejbJar);
}
