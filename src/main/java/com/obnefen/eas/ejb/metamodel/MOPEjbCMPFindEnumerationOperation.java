/*
 * Same finder as the collection variant, but results are returned as a SerializableEnumeration.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.util.ejb.SerializableEnumeration;

import java.util.Iterator;

public class MOPEjbCMPFindEnumerationOperation extends MOPEjbCMPFindCollectionOperation {
    public MOPEjbCMPFindEnumerationOperation(MOPEjbCmpEntityComponent component, MOPQuery query) {
        super(component, query);
    }
    
    protected Object convertResult(final Iterator result) {
        return new SerializableEnumeration(result);
    }
}
