/*
 * Stateless session bean element that always reports the stateless session type and holds an
 * optional service endpoint class.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEjbStatelessSessionComponent extends AbstractEjbSessionComponent implements EjbStatelessSessionComponent {

    /**
     * Null until setServiceEndpointClass is called, then stored as given.
     */
    protected Class serviceEndpointClass;

    public void accept(MetaModelVisitor v) {
        v.visit(this);
        visitChildren(v);
    }
    
    /**
     * Returns the constant regardless of anything set in the superclass.
     */
    public String getSessionType() {
        return EjbSessionComponent.SESSION_TYPE_STATELESS;
    }

    public Class getServiceEndpointClass() {
        return serviceEndpointClass;
    }

    public void setServiceEndpointClass(Class clazz) {
        serviceEndpointClass = clazz;
    }
}
