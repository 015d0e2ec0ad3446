/*
 * List node whose item type is given as a qualified name; it is tagged with the list kind so that
 * parents can check it before accepting it.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDList;

import javax.xml.namespace.QName;

public class DefaultList
  extends AbstractSchemaElementNode
  implements XSDList {
    
    protected QName itemType;

    public DefaultList() {
        this.schemaElementType = SchemaElementType.LIST_TYPE;
    }

    public QName getItemType() {
        return itemType;
    }

    public void setItemType(QName itemType) {
        this.itemType = itemType;
    }
}
