/*
 * Named simple type node whose only behaviour is tagging itself with the simple-type kind, which
 * parents use when deciding whether to accept it.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDSimpleType;

public class DefaultSimpleType
		extends AbstractNamedSchemaElementNode
  implements XSDSimpleType {
    
    public DefaultSimpleType() {
        this.schemaElementType = SchemaElementType.SIMPLETYPE_TYPE;
    }
}
