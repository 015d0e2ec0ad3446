/*
 * Contract for metamodel elements: serializable, with a settable, readable and clearable owning
 * Namespace.
 */
package com.obnefen.jaxrpc.metamodel;

import java.io.Serializable;

/**
 * Basic interface for metamodel elements
 */
public interface ModelElement extends Serializable{

    public void setOwner(Namespace owner);

    public Namespace getOwner();

    public void unsetOwner();


}
