/*
 * Keeps, in insertion order, records pairing an object with its serialization context, Java type,
 * XML type and WSDL type, and hands out 1-based ids equal to each record's list position.
 * insertInfo returns the new id, lookupID finds an object's id by identity scan, and lookupInfo
 * turns an id back into its record.
 */
package com.obnefen.jaxrpc.maps;

import com.obnefen.jaxrpc.encoding.serialization.SOAPSerializationContext;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class DeferredSerializations {
    private ArrayList container;

    public DeferredSerializations() {
        container = new ArrayList();
    }

    public SerializationInfo lookupInfo(int id) {
        // Ids start at 1, so passing 0 (lookupID's not-found result) makes get(-1) throw
        // IndexOutOfBoundsException.
        return (SerializationInfo) container.get(id - 1);
    }

    /**
     * Returns the 1-based id of the given object (compared by identity),
     * or 0 if it has not been registered.
     */
    public int lookupID(Object obj) {
        SerializationInfo info;
        Iterator it = container.iterator();
        int id = 0;

        while (it.hasNext()) {
            info = (SerializationInfo) it.next();
            id++;

            if (info.getObject() == obj) {
                return id;
            }
        }

        return 0;
    }

    public int insertInfo(Object obj, SOAPSerializationContext context, Class javaType, QName xmlType, Type wsdlType) {
        // No duplicate check: inserting the same object twice yields two ids, and lookupID returns
        // the first.
        container.add(new SerializationInfo(obj, context, javaType, xmlType, wsdlType));
        return container.size();
    }

    public SerializationInfo getInfoAt(int inx) {
        return (SerializationInfo) container.get(inx);
    }

    public int size() {
        return container.size();
    }

    public String toString() {
        return new StringBuffer("DeferredSerializations: [").append(container.size()).append("]").toString();
    }

}
