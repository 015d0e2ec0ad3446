/*
 * Extension node naming its base type by qualified name; like any node it holds children, and it
 * is tagged with the extension kind for child checks.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDExtension;

import javax.xml.namespace.QName;

public class DefaultExtension
  extends AbstractSchemaElementNode
  implements XSDExtension {
    
    protected QName base;

    public DefaultExtension() {
        this.schemaElementType = SchemaElementType.EXTENSION_TYPE;
    }
    
    public void setBase(QName base) {
        this.base = base;
    }
    
    public QName getBase() {
        return this.base;
    }
}
