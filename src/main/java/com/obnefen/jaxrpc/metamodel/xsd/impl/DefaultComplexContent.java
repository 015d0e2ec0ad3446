/*
 * Complex content node with a mixed flag, tagged with the complex-content kind so that its parent
 * and children are checked against it.
 */
package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDComplexContent;

public class DefaultComplexContent
  extends AbstractSchemaElementNode
  implements XSDComplexContent {
    
    /**
     * Stays false unless setMixed(true) is called.
     */
    protected boolean mixed;
    
    public DefaultComplexContent() {
        this.schemaElementType = SchemaElementType.COMPLEXCONTENT_TYPE;
    }
    
    public boolean isMixed() {
        return this.mixed;
    }
    
    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }
}
