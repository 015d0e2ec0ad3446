/*
 * The contract TypesMapper dispatches to: mapType turns one schema declaration into a Java Type
 * using the shared MapperContext, and mapParameter turns a named element into a Parameter.
 */
package com.obnefen.jaxrpc.wsdl.tojava.mappers;

import com.obnefen.eas.api.metamodel.JavaXMLTypeMapping;
import com.obnefen.jaxrpc.metamodel.xsd.NamedSchemaElement;
import com.obnefen.jaxrpc.metamodel.xsd.SchemaElement;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

public interface TypeMapper {

	Type mapType(SchemaElement schemaElement, MapperContext mapperContext, boolean fault);
	
	Parameter mapParameter(NamedSchemaElement namedElement, MapperContext mapperContext, JavaXMLTypeMapping typeMapping);
	
}
