/*
 * Models an xsd:all group: it tags itself with the all kind and limits its occurrence bounds to
 * what xsd:all permits, rejecting any other value with JAXRPCMetaModelException.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.JAXRPCMetaModelException;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAll;

public class DefaultAll
  extends AbstractSchemaElementNode
  implements XSDAll {
    
    /**
     * Stays 0 until setMaxOccurs succeeds, because int fields default to zero; minOccurs behaves
     * the same way.
     */
    protected int maxOccurs;
    
    protected int minOccurs;

    public DefaultAll() {
        this.schemaElementType = SchemaElementType.ALL_TYPE;
    }

    public void setMaxOccurs(int maxOccurs) {
        if(maxOccurs != 1) {
            throw new JAXRPCMetaModelException("The xsd:all element can only have a maxOccurs value of 1, not: " + maxOccurs);
        } else {
            this.maxOccurs = maxOccurs;
        }
    }

    public int getMaxOccurs() {
        return this.maxOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        // Accepts only 0 or 1. For example, 2 throws and leaves the previously stored value in
        // place.
        if(minOccurs != 0 && minOccurs != 1) {
            throw new JAXRPCMetaModelException("The xsd:all element can only have a minOccurs value of 0 or 1, not: " + minOccurs);
        } else {
            this.minOccurs = minOccurs;
        }
    }

    public int getMinOccurs() {
        return this.minOccurs;
    }
}
