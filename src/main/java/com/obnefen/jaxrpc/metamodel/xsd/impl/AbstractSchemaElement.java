/*
 * Base for schema parts that are model elements but hold no children, carrying only their schema
 * kind.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.AbstractModelElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;

public abstract class AbstractSchemaElement
  extends AbstractModelElement 
  implements SchemaElement {
    
    /**
     * Stays null until a subclass constructor assigns it.
     */
    protected SchemaElementType schemaElementType;
    
    public SchemaElementType getSchemaElementType() {
        return this.schemaElementType;
    }
}
