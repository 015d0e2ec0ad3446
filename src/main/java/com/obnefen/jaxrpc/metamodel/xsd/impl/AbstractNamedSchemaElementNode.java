/*
 * Adds a qualified name and an associated Java type to schema nodes that are named and mapped to
 * Java, with both values set and read through plain accessors.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public abstract class AbstractNamedSchemaElementNode
  extends AbstractSchemaElementNode
  implements NamedSchemaElement {
    
    /**
     * DefaultSchema lookups compare this with equals against the requested name, so it must be set
     * before such a lookup can find the node.
     */
    protected QName name;
    
    protected Type javaType;

    public QName getName() {
        return this.name;
    }
    
    public void setName(QName name) {
        this.name = name;
    }
    
    public Type getJavaType() {
        return this.javaType;
    }
    
    public void setJavaType(Type javaType) {
        this.javaType = javaType;
    }
}
