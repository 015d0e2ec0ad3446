/*
 * Reads the JAX-RPC mapping file that a WebServiceInfo names and builds a new JavaWSDLMapping from
 * it. ModelBuilder.build() takes the file's path from getDescriptorPath(), creates the root
 * through createRootElement() and walks the parsed file with the registered
 * JAXRPCMappingVisitMethods.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebServiceInfo;
import com.obnefen.eas.modelbuilder.visitors.JAXRPCMappingVisitMethods;
import com.obnefen.util.dir.DirHandle;

/**
 * Builds the JavaWSDLMapping from the JAX-RPC mapping file that a web service or a web service
 * reference names.
 */
public class JAXRPCMappingFileModelBuilder extends ModelBuilder
{
	protected WebServiceInfo webServiceInfo;
	protected JAXRPCMappingVisitMethods jaxrpcMappingVisitMethods;

	public JAXRPCMappingFileModelBuilder(DirHandle topDir, WebServiceInfo webServiceInfo, MetaModelFactory factory,
			boolean xmlValidating)
	{
		// There is no parent model, module uri or server descriptor, so build() reads the mapping
		// file straight from topDir and gives the root no owner.
		super(null, topDir, null, factory, xmlValidating, null);
		this.webServiceInfo = webServiceInfo;

		jaxrpcMappingVisitMethods = new JAXRPCMappingVisitMethods(factory, this);
		addVisitMethodObject(jaxrpcMappingVisitMethods);
	}

	protected String getDescriptorPath()
	{
		return webServiceInfo.getJAXRPCMappingFile();
	}

	public Namespace createRootElement()
	{
		return factory.createJavaWSDLMapping();
	}
}
