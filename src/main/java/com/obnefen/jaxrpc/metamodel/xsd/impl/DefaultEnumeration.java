/*
 * Holds an enumeration facet value that can be replaced while remembering what it held just before
 * the replacement.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDEnumeration;

public class DefaultEnumeration
  extends AbstractSchemaElementNode
  implements XSDEnumeration {
    
    protected String value;
    
    private boolean valueOverwritten;
    
    private String originalValue;
    
    public DefaultEnumeration() {
        this.schemaElementType = SchemaElementType.ENUMERATION_TYPE;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public boolean isValueOverwritten() {
        return this.valueOverwritten;
    }
    
    public String getOriginalValue() {
        return this.originalValue;
    }
    
    /**
     * Keeps only the value held immediately before this call. For example, with value a, overwrite
     * b gives original a, and a second overwrite c then gives original b. Calling setValue alone
     * leaves both the flag and the original untouched.
     */
    public void overwriteValue(String value) {
        this.originalValue = getValue();
        setValue(value);
        this.valueOverwritten = true;
    }
}
