package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.service.AuthorizationService;
import com.obnefen.kernlet.KernletInitException;

/**
 * The web container of a system container.
 */
public interface WebContainer extends J2EEContainer {

    public void addWebApplication(WebApplication app) throws KernletInitException;

    /**
     * The authorization service the container's applications check roles with.
     */
    public AuthorizationService getAuthorizationService();

    /**
     * Makes the EJB jar's web service endpoints known to the web container.
     */
    public void addEjbJar(EjbJar ejbJar);
}
