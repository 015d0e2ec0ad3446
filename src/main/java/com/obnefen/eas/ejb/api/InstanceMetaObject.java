package com.obnefen.eas.ejb.api;

import com.obnefen.eas.ejb.metamodel.MOPEjbComponent;

/**
 * Type of metaobject (for bean instances) used in connection to the ejb interceptor mechanism.
 */
public interface InstanceMetaObject extends MetaObject
{
    /**
     * The facet set here supplies the afterBegin, beforeCompletion and afterCompletion callbacks
     * declared by LifeCycleFacet.
     */
    public void setLifeCycleFacet(LifeCycleFacet ejbLifeCycleFacet);

    public LifeCycleFacet getLifeCycleFacet();

    public void setBaselevelInstance(Object baselevelInstance);
    public Object getBaselevelInstance();
    public void unsetBaselevelInstance();

    public MOPEjbComponent getEjbComponent();
    public void remove();
    public boolean isRemoved();
}
