/*
 * Reads one WSDL file into a WSDLDefinition and generates Java sources from it. A TypesMapper and
 * a WSDLDataLayerFactory are built over the definition and the namespace-to-package map. The
 * service endpoint interface writer, then the service interface writer, generate through one
 * shared emitter, and emit() is called last. The parsed definition is returned to the caller.
 */
package com.obnefen.jaxrpc.wsdl;

import com.obnefen.jaxrpc.metamodel.builder.WSDL4JReader;
import com.obnefen.jaxrpc.metamodel.builder.WSDLReader;
import com.obnefen.jaxrpc.metamodel.datalayer.DataLayerFactory;
import com.obnefen.jaxrpc.metamodel.datalayer.WSDLDataLayerFactory;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.util.locator.FileLocator;
import com.obnefen.jaxrpc.util.locator.Locator;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.Emitter;
import com.obnefen.jaxrpc.wsdl.tojava.emitter.FileEmitter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceEndpointInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.generator.ServiceInterfaceWriter;
import com.obnefen.jaxrpc.wsdl.tojava.mappers.TypesMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class WSDL2Java {
	
	
	public WSDLDefinition runWSDL2Java(File wsdlFile, Map namespace2Package, Emitter emit) {
		// Delegates with a fixed output directory, which matters only when emit is null.
		return runWSDL2Java(wsdlFile, namespace2Package, emit, "/home/devuser/projects/devel/jaxrpc/generated");
		
	}
	
	/**
	 * Runs the WSDL2Java agent for one WSDL
	 */
	public WSDLDefinition runWSDL2Java(File wsdlFile, Map namespace2Package, Emitter emit, String baseDir ) {
		// Parsing comes before any emitter is chosen, so baseDir is not used until a definition
		// has been read.
		WSDLReader reader = new WSDL4JReader();
		Locator filelocator = new FileLocator(wsdlFile);
		WSDLDefinition result = reader.readFile(filelocator);

		result.getPortTypes();
		result.getServices();
		result.getTypes();

		try {
			// A caller-supplied emitter takes precedence, and baseDir is then ignored; otherwise a
			// FileEmitter rooted at baseDir is created.
			if(emit == null){
				File base = new File(baseDir);
				emit = new FileEmitter(base);
			}

			TypesMapper typesMapper = new TypesMapper(emit, result, namespace2Package, result.getTypeRepository(), null);
			
			// The factory wraps the definition, the package map and the types mapper, and both
			// writers read from it.
			DataLayerFactory datalayerFactory = new WSDLDataLayerFactory(result, namespace2Package, typesMapper );
			
			ServiceEndpointInterfaceWriter seiWriter = new ServiceEndpointInterfaceWriter(emit, datalayerFactory);
			seiWriter.generate();
			
			ServiceInterfaceWriter siWriter = new ServiceInterfaceWriter(emit, datalayerFactory, true);

			siWriter.generate();

			// Runs only after both writers have generated through the same emitter.
			emit.emit();
		} catch (IOException e) {
			// An IOException from any step is rethrown unchecked, so no definition is returned
			// for incomplete output.
			throw new RuntimeException(e);
		} 
		return result;
	}
}
