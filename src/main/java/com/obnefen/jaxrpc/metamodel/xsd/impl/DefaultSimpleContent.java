/*
 * Simple content node whose behaviour is tagging itself with the simple-content kind, which is
 * used when parents and children are checked.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleContent;

public class DefaultSimpleContent
  extends AbstractSchemaElementNode
  implements XSDSimpleContent {
    
    protected boolean mixed;

    public DefaultSimpleContent() {
        this.schemaElementType = SchemaElementType.SIMPLECONTENT_TYPE;
    }
}
