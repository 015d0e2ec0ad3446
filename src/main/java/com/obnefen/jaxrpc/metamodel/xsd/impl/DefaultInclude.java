package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDInclude;

/**
 * An include has no children, so it extends AbstractSchemaElement rather than the node base.
 */
public class DefaultInclude
  extends AbstractSchemaElement
  implements XSDInclude {
    
    protected String schemaLocation;
    
    /**
     * Starts false, so a new include counts as not yet built until setBuild(true) is called.
     */
    protected boolean build = false;

    public DefaultInclude() {
        this.schemaElementType = SchemaElementType.INCLUDE_TYPE;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }
    
    public String getSchemaLocation() {
        return this.schemaLocation;
    }
    /**
     * Whether a schema model has already been built from the include.
     */
    public boolean isBuild() {
        return build;
    }
    
    /**
     * Marks whether a schema model has been built from the include.
     */
    public void setBuild(boolean build) {
        this.build = build;
    }
}
