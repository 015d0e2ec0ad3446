/*
 * Builds webservices descriptor metamodels. makeNewMetaModel creates a named web service that
 * points at its WSDL and mapping files, and addPortComponent then adds port components to it one
 * call at a time. Each port component takes its name from the WSDL port and links to its
 * implementation either as an EJB or as a servlet, chosen by a flag.
 */
package com.obnefen.eas.modelbuilder.wstools;

import com.obnefen.eas.api.metamodel.J2EEComponentReference;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.PortComponent;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServletReference;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceEjbReference;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactory;

import javax.xml.namespace.QName;

public class WebservicesGenTool {

	protected MetaModelFactory factory;
	
	public WebservicesGenTool() {
		factory = new DefaultMetaModelFactory();
	}
	
	public WebService makeNewMetaModel(String serviceName, String wsdlPath, String mappingPath) {
		WebService webService = factory.createWebService();
		webService.setName(serviceName);
		webService.setWSDLFile(wsdlPath);
		webService.setJAXRPCMappingFile(mappingPath);
		return webService;
	}
	
	public void addPortComponent(WebService webService, Class seiClass, QName wsdlPort, String linkName, boolean ejb) {
		PortComponent portComponent = factory.createPortComponent();
		
		// A port QName of {urn:x}EchoPort gives the component name EchoPort; the namespace
		// survives only in the wrapper set below.
		portComponent.setName(wsdlPort.getLocalPart());
		
		QNameWrapper wsdlPortWrapper = factory.createQNameWrapper();
		wsdlPortWrapper.putQName(wsdlPort);
		portComponent.setWSDLPort(wsdlPortWrapper);
		
		portComponent.setServiceEndpointInterface(seiClass);
		
		J2EEComponentReference serviceImplBeanRef;
		// The same linkName becomes the EJB link when ejb is true and the servlet name otherwise,
		// so the caller must pass the name that matches the chosen kind.
		if (ejb) {
			serviceImplBeanRef = factory.createWebServiceEjbReference();
			((WebServiceEjbReference) serviceImplBeanRef).setEjbLinkName(linkName);
		} else {
			serviceImplBeanRef = factory.createServletReference();
			((ServletReference) serviceImplBeanRef).setServletName(linkName);
		}
		
		portComponent.setServiceImplBeanRef(serviceImplBeanRef);
				
		webService.addPortComponent(portComponent);
	}	
}
