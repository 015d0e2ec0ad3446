/*
 * Models an XSD element declaration with occurrence bounds, a type QName and a nillable flag. The
 * constructor tags the node with ELEMENT_TYPE, which lets schema code tell this node kind from the
 * others.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDElement;

import javax.xml.namespace.QName;

/**
 * Element declaration. The occurrence bounds start at -1, which means not given (the schema
 * default of 1 applies); Integer.MAX_VALUE stands for unbounded.
 */
public class DefaultElement
  extends AbstractNamedSchemaElementNode
  implements XSDElement {

    protected int maxOccurs = -1;

    protected int minOccurs = -1;

    protected QName type;

    /**
     * Starts false, the same as an element declared without a nillable attribute.
     */
    protected boolean nillable = false;

    public DefaultElement() {
        // The kind field is inherited and is not set anywhere in this class except here, so each
        // new element is tagged as it is built.
        this.schemaElementType = SchemaElementType.ELEMENT_TYPE;
    }

    /**
     * Stored unchecked: nothing rejects a minOccurs larger than maxOccurs, or a negative value
     * other than -1.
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

    public void setType(QName type) {
        this.type = type;
    }

    public QName getType() {
        return this.type;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isNillable() {
        return this.nillable;
    }
}
