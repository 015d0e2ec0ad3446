/*
 * Same finder as the collection variant, but results are returned as a SerializableSet.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.util.ejb.SerializableSet;

import java.util.Iterator;

public class MOPEjbCMPFindSetOperation extends MOPEjbCMPFindCollectionOperation {
    public MOPEjbCMPFindSetOperation(MOPEjbCmpEntityComponent component, MOPQuery query) {
        super(component, query);
    }
    
    protected Object convertResult(final Iterator result) {
        return new SerializableSet(result);
    }
}
