/*
 * Base contract for schema model items, each reporting its SchemaElementType kind.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import com.obnefen.jaxrpc.metamodel.ModelElement;

public interface SchemaElement extends ModelElement {

	public SchemaElementType getSchemaElementType();
}
