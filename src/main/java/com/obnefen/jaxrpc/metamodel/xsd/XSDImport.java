/*
 * Schema import entry holding a namespace, a schema location and a build flag; it has no child
 * nodes.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDImport extends SchemaElement {

	public void setNamespace(String namespace);

	public String getNamespace();

	public void setSchemaLocation(String schemaLocation);

	public String getSchemaLocation();

	public void setBuild(boolean build);

	public boolean isBuild();

}
