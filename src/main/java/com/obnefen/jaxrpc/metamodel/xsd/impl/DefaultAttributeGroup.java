/*
 * Named attribute group node that can also point at another group by qualified name through ref;
 * it carries the attribute-group kind used in child checks.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDAttributeGroup;

import javax.xml.namespace.QName;

public class DefaultAttributeGroup
  extends AbstractNamedSchemaElementNode
  implements XSDAttributeGroup {
    
    protected QName ref;

    public DefaultAttributeGroup() {
        this.schemaElementType = SchemaElementType.ATTRIBUTEGROUP_TYPE;
    }
    
    public void setRef(QName ref) {
        this.ref = ref;
    }
    
    public QName getRef() {
        return this.ref;
    }
}
