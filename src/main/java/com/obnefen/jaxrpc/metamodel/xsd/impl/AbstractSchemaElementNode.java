/*
 * Tree node for schema parts that may hold children. Each child is checked against this node's
 * kind before it is kept. Accepted children are stored in insertion order in a list and also
 * handed to the inherited addModelElement. Lookups scan that list by numeric kind value and return
 * either the first match or a fresh array of all matches.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.AbstractNamespace;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementNode;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractSchemaElementNode
  extends AbstractNamespace
  implements SchemaElementNode {
    
    /**
     * Subclass constructors must assign this before addSchemaElement is called, since the child
     * check calls methods on it.
     */
    protected SchemaElementType schemaElementType;
    
    protected List childSchemaElements = new ArrayList();
    
    public SchemaElementType getSchemaElementType() {
        return this.schemaElementType;
    }

    /**
     * Adds a child SchemaElement to the node.
     */
    public void addSchemaElement(SchemaElement schemaElement) {
        // The parent's kind decides. A rejected child is neither listed nor registered, and the
        // exception names the type values of both kinds.
        if(getSchemaElementType().isAllowedChild(schemaElement.getSchemaElementType())) {
            this.childSchemaElements.add(schemaElement);
            addModelElement(schemaElement);
        } else {
            throw new IllegalArgumentException("A SchemaElement with type : " + getSchemaElementType().getTypeValue() + 
                " is not allowed to have a child with type: " + schemaElement.getSchemaElementType().getTypeValue());
        }
    }
    
    /**
     * Returns all child SchemaElements of the node. 
     */
    public SchemaElement[] getSchemaElements() {
        if(this.childSchemaElements != null) {
            // A new array is built on each call, so callers can reorder or replace its slots
            // without changing the node's own list.
            SchemaElement[] result = new SchemaElement[ this.childSchemaElements.size() ];
            this.childSchemaElements.toArray(result);
            return result;
        } else {
            return new SchemaElement[0];
        }
    }

    /**
     * Returns the first child in insertion order whose kind value equals type, or null when none
     * matches.
     */
    public SchemaElement getSchemaElement(int type) {
        Iterator iter = this.childSchemaElements.iterator();
        while(iter.hasNext()) {
            SchemaElement schemaElement = (SchemaElement)iter.next();
            if(type == schemaElement.getSchemaElementType().getTypeValue()) {
                return schemaElement;
            }
        }
        return null;
    }

    public SchemaElement[] getSchemaElements(int type) {
        List tmpList = new ArrayList();
        Iterator iter = this.childSchemaElements.iterator();
        while(iter.hasNext()) {
            SchemaElement schemaElement = (SchemaElement)iter.next();
            if(type == schemaElement.getSchemaElementType().getTypeValue()) {
                tmpList.add(schemaElement);
            }
        }
        // Returns an empty array, not null, when nothing matches.
        SchemaElement[] result = new SchemaElement[tmpList.size()];
        tmpList.toArray(result);
        return result;
    }
}
