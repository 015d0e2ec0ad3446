package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.ejb.api.EjbInvocationBlock;
import com.obnefen.eas.ejb.api.InstanceMetaObject;

/**
 * Remove operation for stateless session beans.
 */
public class MOPEjbStatelessSessionRemoveOperation extends MOPEjbSessionRemoveOperation
{
    // May only be set on MOPEjbStatelessSessionComponents
    public void setEjbComponent(EjbComponent ec)
    {
        // Only stateless session components are accepted. Anything else, null included, throws
        // IllegalArgumentException.
        if (ec instanceof MOPEjbStatelessSessionComponent)
            super.setEjbComponent(ec);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Unsets the base-level instance of the meta object
     * and counts the removal on the component.
     */
    public void invoke(EjbInvocationBlock ib)
    {
        InstanceMetaObject mo = (InstanceMetaObject)ib.getMetaObject();

        // The instance is not released to the pool here. Only the meta object's link to it is
        // dropped, and the removal is counted.
        mo.unsetBaselevelInstance();

        ib.getEjbComponent().incrementRemoveCount();
    }
}
