/*
 * Session bean element whose setters restrict the transaction and session types to the interface
 * constants, and which always reports itself as a session component and never as an entity
 * component.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultEjbSessionComponent extends AbstractEjbComponent implements EjbSessionComponent {

    protected String txType;
    protected String sessionType;

    public DefaultEjbSessionComponent() {
    }

    public void setTransactionType(String type) {
        // Null or unknown values throw and leave the old value; the field stays null until a valid
        // value is set.
        if (EjbSessionComponent.TX_TYPE_BEAN.equals(type)) {
            this.txType = EjbSessionComponent.TX_TYPE_BEAN;
        } else if (EjbSessionComponent.TX_TYPE_CONTAINER.equals(type)) {
            this.txType = EjbSessionComponent.TX_TYPE_CONTAINER;
        } else {
            throw new IllegalArgumentException("transactionType must be one of {" + EjbSessionComponent.TX_TYPE_BEAN + ", " + EjbSessionComponent.TX_TYPE_CONTAINER + "); was " + type);
        }
    }

    public String getTransactionType() {
        return txType;
    }

    public void setSessionType(String type) {
        // Same rule as the transaction type: only stateful or stateless is accepted, and it is
        // stored as the constant.
        if (EjbSessionComponent.SESSION_TYPE_STATEFUL.equals(type)) {
            this.sessionType = EjbSessionComponent.SESSION_TYPE_STATEFUL;
        } else if (EjbSessionComponent.SESSION_TYPE_STATELESS.equals(type)) {
            this.sessionType = EjbSessionComponent.SESSION_TYPE_STATELESS;
        } else {
            throw new IllegalArgumentException("sessionType must be one of {" + EjbSessionComponent.SESSION_TYPE_STATEFUL + ", " + EjbSessionComponent.SESSION_TYPE_STATELESS + "); was " + type);
        }
    }
    
    public String getSessionType() {
        return sessionType;
    }

    public void accept(MetaModelVisitor v) {
        // Visits the bean before its children.
        v.visit(this);
        visitChildren(v);
    }
    
    public boolean isEntityComponent() {
        return false;
    }
    
    public boolean isSessionComponent() {
        return true;
    }
    
}
