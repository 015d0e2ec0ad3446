/*
 * Turns a web service reference into a client object. It builds the WSDL runtime model when a WSDL
 * file is set, loads the service interface through the enclosing J2EE module, and wraps a
 * ServiceInvocationHandler in a dynamic proxy for that interface.
 */
package com.obnefen.jaxrpc.metamodel.api.impl;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.impl.DefaultWebServiceReference;
import com.obnefen.jaxrpc.client.ServiceInvocationHandler;
import com.obnefen.jaxrpc.metamodel.builder.RunTimeModelBuilder;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;

import java.lang.reflect.Proxy;

import org.apache.log4j.Category;

public class RuntimeWebServiceReferenceImpl extends DefaultWebServiceReference implements WebServiceReference {
	
	static Category log = Category.getInstance(RuntimeWebServiceReferenceImpl.class);
	

	public RuntimeWebServiceReferenceImpl() {
		super();
	}
	
	

	public Object getServiceReferenceValue() {
		Object wsdlMetaModel = null;
		String wsdlFile = getWSDLFile();
		// Without a WSDL file the model stays null, and the handler is given null.
		if(wsdlFile != null)
			wsdlMetaModel = RunTimeModelBuilder.createRuntimeModel(this);
		
		String serviceInterfaceName = this.getServiceInterface();
		String serviceInterfaceImplName = this.getServiceInterfaceImpl();
		Class serviceInterfaceClass = null;
		
		// The nearest J2EEModule up the owner chain (the web application itself for a web module's reference).
		J2EEModule j2eeModule = this.getParentJ2EEModule();
		// Proxy.newProxyInstance needs this interface to be visible from the loader passed below,
		// which is the same module's class loader.
		serviceInterfaceClass = j2eeModule.loadClass(serviceInterfaceName);
		
		// The impl name only decides whether a proxy is made; it is not loaded or used otherwise.
		// When it is absent, an error is logged and null is returned.
		if (serviceInterfaceImplName != null) {
			// create a dynamic proxy implementing the service interface
			ServiceInvocationHandler sih = new ServiceInvocationHandler((WSDLDefinition)wsdlMetaModel, serviceInterfaceName, this);
			Object objectToBind = Proxy.newProxyInstance(j2eeModule.getClassLoader(), new Class[] { serviceInterfaceClass }, sih);
			return objectToBind;
		}
		else {
			log.error("Could not find Service Interface implementation for web service reference: " + this.getName());
		}
		
		return null;
	}

}
