/*
 * Models an XSD sequence group: a schema node that holds children, is tagged SEQUENCE_TYPE, and
 * adds only its own occurrence bounds.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSequence;

/**
 * Sequence group. The occurrence bounds start at -1 (not given); Integer.MAX_VALUE stands for
 * unbounded.
 */
public class DefaultSequence
  extends AbstractSchemaElementNode
  implements XSDSequence {

    protected int maxOccurs = -1;

    protected int minOccurs = -1;

    public DefaultSequence() {
        this.schemaElementType = SchemaElementType.SEQUENCE_TYPE;
    }

    /**
     * Stored unchecked; for example, setMinOccurs(2) while maxOccurs is still -1 is accepted and
     * left to callers to interpret.
     */
    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public int getMaxOccurs() {
        return this.maxOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMinOccurs() {
        return this.minOccurs;
    }
}
