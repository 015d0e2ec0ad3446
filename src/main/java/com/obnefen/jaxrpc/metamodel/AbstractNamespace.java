package com.obnefen.jaxrpc.metamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a <code>Namespace</code> class.
 */
public abstract class AbstractNamespace extends AbstractModelElement implements Namespace {

    /**
     * Indexed list of model elements associated to this namespace
     */
	protected List elements;

    public AbstractNamespace(){
    	elements = new ArrayList();
    }

    /**
     * Adds a new <code>ModelElement</code> instance
     */
    public void addModelElement(ModelElement me) {
    	// The list allows duplicates. Adding the same element twice stores it twice, and the owner
    	// becomes this namespace.
    	elements.add(me);
    	me.setOwner(this);
    }

    /**
     * Removes given <code>ModelElement</code> instance from this namespace
     */
    public void removeModelElement(ModelElement oldElement) {
    	// The removed element's owner is left as is, unlike in unsetModelElements.
    	if(elements!=null){
    		elements.remove(oldElement);
    	}
    }

    /**
     * Replaces the model elements of this namespace with the given array.
     */
    public void setModelElements(ModelElement[] elements){
    	// Old elements lose their owner before the new ones are added. Elements that appear in
    	// both lose their owner and then get it back.
    	unsetModelElements();
        for (int n = 0; n < elements.length; n++) {
        	addModelElement(elements[n]);
        }
    }

    /**
     * @return an array of <code>ModelElement</code> objects
     */
    public ModelElement [] getModelElements(){
    	// Returns a copy, so changing the array does not change this namespace.
    	if(elements!=null){
    		ModelElement[] result = new ModelElement[elements.size()];
    		elements.toArray(result);
    		return result;
    	}
    	return new ModelElement[0];
    }

    /**
     * Unsets the owner of every model element and clears the list
     */
    public void unsetModelElements(){
    	if(elements!=null){
    		int len = elements.size();
    		for(int n=0;n<len;n++){
    			ModelElement me = (ModelElement) elements.get(n);
    			me.unsetOwner();
    		}
    		elements.clear();
    	}
    }


}
