package com.obnefen.eas.api.container;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.MetaModelFactoryCreateOperations;
import com.obnefen.kernlet.Kernlet;

/**
 * A container kernlet on the server side: a system container or one of the
 * component containers it holds.
 */
public interface ServerSideContainer extends Kernlet {

    public String getContainerName();

    public void setContainerName(String name);

    /**
     * The system container this container belongs to; a system container returns itself.
     */
    public SystemContainer getSystemContainer();

    /**
     * The container's own create operations for the model elements of its modules, or null if
     * it has none.
     */
    public MetaModelFactoryCreateOperations getMetaModelFactoryCreateOperations(MetaModelFactory factory);
}
