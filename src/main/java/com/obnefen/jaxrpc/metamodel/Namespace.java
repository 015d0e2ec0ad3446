package com.obnefen.jaxrpc.metamodel;

/**
 * A model element that contains other model elements
 */
public interface Namespace extends ModelElement {

    public void addModelElement(ModelElement me);
    public void removeModelElement(ModelElement oldElement);
    /**
     * In AbstractNamespace, current elements lose their owner before the replacements are added.
     */
    public void setModelElements(ModelElement [] elements);
    public ModelElement [] getModelElements();
    public void unsetModelElements();

}
