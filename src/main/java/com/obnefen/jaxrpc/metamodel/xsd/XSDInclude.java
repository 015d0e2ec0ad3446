/*
 * Schema include entry holding a location and a build flag, without child nodes.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

public interface XSDInclude extends SchemaElement {

	public void setSchemaLocation(String schemaLocation);

	public String getSchemaLocation();

	public void setBuild(boolean build);

	public boolean isBuild();

}
