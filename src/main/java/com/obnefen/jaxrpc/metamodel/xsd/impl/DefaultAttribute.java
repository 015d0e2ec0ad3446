/*
 * Holds the settings of one schema attribute: an optional reference to another attribute, its
 * type, its use string and array details. The constructor tags it with the attribute kind so
 * parent nodes can decide whether to accept it as a child.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttribute;

import javax.xml.namespace.QName;

public class DefaultAttribute
  extends AbstractNamedSchemaElementNode
  implements XSDAttribute {
   
    protected QName ref; 
    
    /**
     * Defaults to false, and arrayType is stored separately, so setting this back to false does
     * not clear arrayType.
     */
    protected boolean isArray = false;
    
    protected QName arrayType;
    
    protected QName type;
    
    protected String name;
    
    protected String use;

    public DefaultAttribute() {
        this.schemaElementType = SchemaElementType.ATTRIBUTE_TYPE;
    }
    
    public void setRef(QName ref) {
        this.ref = ref;
    }
    
    public QName getRef() {
        return this.ref;
    }
    
    public void setArray(boolean isArray) {
        this.isArray = isArray;
    }
    
    public boolean isArray() {
        return this.isArray;
    }
    
    public void setArrayType(QName arrayType) {
        this.arrayType = arrayType;
    }
    
    public QName getArrayType() {
        return this.arrayType;
    }
    
    public QName getType() {
        return this.type;
    }
    
    public void setType(QName type) {
        this.type = type;
    }
    
    public String getUse() {
        return this.use;
    }
    
    /**
     * The string is stored as given, with no check against the values a schema allows for use.
     */
    public void setUse(String use) {
    	this.use = use;
    }
}
