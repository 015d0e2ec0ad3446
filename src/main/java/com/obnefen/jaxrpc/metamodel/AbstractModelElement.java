package com.obnefen.jaxrpc.metamodel;

/**
 * Base model element that keeps a reference to its owning namespace
 */

public abstract class AbstractModelElement implements ModelElement {

    protected Namespace owner;

    public void setOwner(Namespace owner){
        this.owner = owner;
    }

    public Namespace getOwner(){
        return owner;
    }

    /**
     * After this, getOwner returns null until setOwner is called again.
     */
    public void unsetOwner(){
        owner = null;
    }


}
