/*
 * Named complex type node whose only behaviour is tagging itself with the complex-type kind, which
 * DefaultSchema lookups and child checks rely on.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexType;

public class DefaultComplexType
  extends AbstractNamedSchemaElementNode
  implements XSDComplexType {
        
    public DefaultComplexType() {
        this.schemaElementType = SchemaElementType.COMPLEXTYPE_TYPE;
    }
}
