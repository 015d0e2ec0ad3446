package com.obnefen.eas.api.metamodel;

import javax.servlet.RequestDispatcher;

/**
 * Makes the request dispatchers of a web application; the web container hands itself to each
 * application it starts.
 */
public interface RequestDispatcherFactory {
	RequestDispatcher createRequestDispatcher(WebApplication webapp, WebComponent webcomp, ServletMappingResult smr, boolean named);
}
