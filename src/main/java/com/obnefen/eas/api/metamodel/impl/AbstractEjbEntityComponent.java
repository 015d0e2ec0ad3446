/*
 * Adds entity-bean state to the EJB component: a primary key class and a reentrant flag that is
 * false until set, and it reports the component as an entity. The persistence type is not stored
 * but derived from the runtime class.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbEntityComponent;

public abstract class AbstractEjbEntityComponent extends AbstractEjbComponent implements EjbEntityComponent
{
    /*
     *  member variables
     */
    protected Class primaryKeyClass;

    protected boolean reentrant;

    /*
     *  constructors
     */
    public AbstractEjbEntityComponent()
    {
    }

    /*
     *  implementation
     */
    public void setPrimarykeyClass(Class clazz)
    {
        this.primaryKeyClass = clazz;
    }

    public Class getPrimarykeyClass()
    {
        return primaryKeyClass;
    }

    public String getPersistenceType()
    {
        // A subclass that implements EjbCmpEntityComponent reports container persistence; every
        // other subclass reports bean persistence.
        if (this instanceof EjbCmpEntityComponent)
        {
            return EjbEntityComponent.PERSISTENCE_TYPE_CONTAINER;
        }
        else
        {
            return EjbEntityComponent.PERSISTENCE_TYPE_BEAN;
        }
    }

    public void setReentrant(boolean b)
    {
        this.reentrant = b;
    }
    
    public boolean isReentrant()
    {
        return reentrant;
    }
    
    public boolean isEntityComponent()
    {
        return true;
    }
}
