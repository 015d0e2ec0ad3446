package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.WebService;

/**
 * Installs the web services a web application declares into it.
 */
public interface WebServiceInstaller {

    public void installWebService(WebService webService, String systemContainerName);
}
