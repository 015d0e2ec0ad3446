/*
 * Stateful session bean element that adds an idle time and always reports the stateful session
 * type.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEjbStatefulSessionComponent extends AbstractEjbSessionComponent implements EjbStatefulSessionComponent {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which is one day when counted in milliseconds; the setter
     * accepts any value without checks.
     */
    protected long idleTime = 1000 * 60 * 60 * 24;

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }
    
    public long getIdleTime() {
        return idleTime;
    }

    public void accept(MetaModelVisitor v) {
        v.visit(this);
        visitChildren(v);
    }
    
    /**
     * Fixed constant, independent of any session type the superclass may hold.
     */
    public String getSessionType() {
        return EjbSessionComponent.SESSION_TYPE_STATEFUL;
    }
}
