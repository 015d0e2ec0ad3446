/*
 * Adds a transaction type to session components and reports them as sessions, while subclasses
 * supply the session type. txType stays null until setTransactionType accepts one of the two
 * constants.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbSessionComponent;

public abstract class AbstractEjbSessionComponent extends AbstractEjbComponent implements EjbSessionComponent
{
    protected String txType;

    public void setTransactionType(String type)
    {
        // Compared from the constant side, so null does not throw NullPointerException here.
        // Instead it falls through to IllegalArgumentException, whose message ends with "was
        // null". Accepted values are stored as the constant instance.
        if (EjbSessionComponent.TX_TYPE_BEAN.equals(type))
        {
            this.txType = EjbSessionComponent.TX_TYPE_BEAN;
        }
        else if (EjbSessionComponent.TX_TYPE_CONTAINER.equals(type))
        {
            this.txType = EjbSessionComponent.TX_TYPE_CONTAINER;
        }
        else
        {
            throw new IllegalArgumentException(
                "transactionType must be one of {"
                + EjbSessionComponent.TX_TYPE_BEAN
                + ", "
                + EjbSessionComponent.TX_TYPE_CONTAINER
                + "); "
                + "was "
                + type);
        }
    }

    public String getTransactionType()
    {
        return txType;
    }

    public abstract String getSessionType();

    public boolean isSessionComponent()
    {
        return true;
    }
}
