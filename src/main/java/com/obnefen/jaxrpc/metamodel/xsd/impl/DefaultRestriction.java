/*
 * Restriction node naming its base type by qualified name and holding whatever children the
 * restriction kind admits under the inherited child check.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDRestriction;

import javax.xml.namespace.QName;

public class DefaultRestriction
  extends AbstractSchemaElementNode
  implements XSDRestriction {
    
    protected QName base;

    public DefaultRestriction() {
        this.schemaElementType = SchemaElementType.RESTRICTION_TYPE;
    }
    
    public void setBase(QName base) {
        this.base = base;
    }
    
    public QName getBase() {
        return this.base;
    }
}
