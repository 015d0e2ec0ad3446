/*
 * Records an EJB operation's role as six independent flags (home, remote, business, create, find,
 * remove), each false until its setter is called.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.EjbOperation;

import org.apache.log4j.Category;

public class DefaultEjbOperation extends AbstractEjbOperation implements EjbOperation {
    private static final Category log = Category.getInstance(DefaultEjbOperation.class.getName());
    
    // ----------------------------------------------------------
    
    protected boolean isHomeOperation     = false;
    /**
     * The flags are never checked against each other, so an operation can, for example, be marked
     * both create and find, or both home and remote, at once. Callers must set a consistent
     * combination themselves.
     */
    protected boolean isRemoteOperation   = false;
    protected boolean isBusinessOperation = false;

    protected boolean isCreateOperation = false;
    protected boolean isFindOperation   = false;
    protected boolean isRemoveOperation = false;
    
    
    /**
     * Plain setter with no side effects; changing one flag never resets another.
     */
    public void setHomeOperation(boolean isHomeOperation) {
        this.isHomeOperation = isHomeOperation;
    }
    
    public boolean isHomeOperation() {
        return isHomeOperation;
    }
    
    public void setRemoteOperation(boolean isRemoteOperation) {
        this.isRemoteOperation = isRemoteOperation;
    }
    
    public boolean isRemoteOperation() {
        return isRemoteOperation;
    }
    
    public boolean isBusinessOperation() {
        return isBusinessOperation;
    }
    
    public void setBusinessOperation(boolean isBusinessOperation) {
        this.isBusinessOperation = isBusinessOperation;
    }

    public void setCreateOperation(boolean isCreateOperation) {
        this.isCreateOperation = isCreateOperation;
    }
    
    public boolean isCreateOperation() {
        return isCreateOperation;
    }
    
    public void setFindOperation(boolean isFindOperation) {
        this.isFindOperation = isFindOperation;
    }
    
    public boolean isFindOperation() {
        return isFindOperation;
    }

    public void setRemoveOperation(boolean isRemoveOperation) {
        this.isRemoveOperation = isRemoveOperation;
    }

    public boolean isRemoveOperation() {
        return isRemoveOperation;
    }
}
