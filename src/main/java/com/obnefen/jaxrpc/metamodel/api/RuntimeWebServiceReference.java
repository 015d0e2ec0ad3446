/*
 * Extends a web service reference with a settable class loader for its model.
 */
package com.obnefen.jaxrpc.metamodel.api;

import com.obnefen.eas.api.metamodel.WebServiceReference;

public interface RuntimeWebServiceReference extends WebServiceReference
    {
        void setModelClassLoader( ClassLoader modelClassLoader );

        java.lang.ClassLoader getModelClassLoader();

    }
