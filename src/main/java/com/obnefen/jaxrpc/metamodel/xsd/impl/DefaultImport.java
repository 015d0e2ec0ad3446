package com.obnefen.jaxrpc.metamodel.xsd.impl;

import com.obnefen.jaxrpc.metamodel.xsd.SchemaElementType;
import com.obnefen.jaxrpc.metamodel.xsd.XSDImport;

/**
 * An import has no children, so it extends AbstractSchemaElement rather than the node base.
 */
public class DefaultImport
  extends AbstractSchemaElement
  implements XSDImport {

    protected String namespace;

    protected String schemaLocation;

    /**
     * Starts false, so a new import counts as not yet built until setBuild(true) is called.
     */
    protected boolean build = false;

    public DefaultImport() {
        this.schemaElementType = SchemaElementType.IMPORT_TYPE;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }

    public String getSchemaLocation() {
        return this.schemaLocation;
    }

    public boolean isBuild() {
        return build;
    }

    public void setBuild(boolean build) {
        this.build = build;
    }
}
