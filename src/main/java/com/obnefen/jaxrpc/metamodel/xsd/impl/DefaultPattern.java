/*
 * Pattern facet holding its expression as a plain string, stored unchanged; it is tagged with the
 * pattern kind for parent checks.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDPattern;

public class DefaultPattern
  extends AbstractSchemaElementNode
  implements XSDPattern {
    
    protected String value;
    
    public DefaultPattern() {
        this.schemaElementType = SchemaElementType.PATTERN_TYPE;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
}
