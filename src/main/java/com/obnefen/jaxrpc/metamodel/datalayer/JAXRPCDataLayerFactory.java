/*
 * Builds data-layer objects for service endpoint interfaces and service interfaces from a JAX-RPC
 * mapping and an optional WSDL definition. The constructor indexes the mapping once into three
 * maps, and each getter looks a key up and wraps the entry in a new data layer, or returns null
 * for an unknown key. The port type and binding are resolved from the definition on each call and
 * are null when there is no definition.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceInterfaceMapping;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLDefinition;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public class JAXRPCDataLayerFactory extends DataLayerFactory {
	private static final Category log = Category.getInstance(JAXRPCDataLayerFactory.class);
	protected JavaWSDLMapping javaWSDLMapping;
	/**
	 * Keyed by port type QName; classNameSEIMappings holds the same mappings keyed by interface
	 * class name.
	 */
	protected Map seiMappings = new HashMap();
	protected Map classNameSEIMappings = new HashMap();
	/**
	 * Keyed by WSDL service QName.
	 */
	protected Map serviceInterfaceMappings = new HashMap();
	protected WSDLDefinition definition;
	protected TypeRepository typeRepos;

	public JAXRPCDataLayerFactory(WSDLDefinition definition,
			JavaWSDLMapping javaWSDLMapping, TypeRepository typeRepos) {
		this.javaWSDLMapping = javaWSDLMapping;
		this.typeRepos = typeRepos;
		this.definition = definition;

		// init runs inside the constructor, so an overriding init in a subclass runs before that
		// subclass's own field initializers.
		init();
	}

	protected void init() {
		ServiceEndpointInterfaceMapping tmpArray[] = javaWSDLMapping
				.getServiceEndpointInterfaceMappings();

		// With two mappings that share a port type QName or class name, the later one replaces the
		// earlier in the map.
		for (int i = 0; i < tmpArray.length; i++) {
			seiMappings.put(tmpArray[i].getWsdlPortType().asQName(),
					tmpArray[i]);
			classNameSEIMappings.put(tmpArray[i]
					.getServiceEndpointInterface(), tmpArray[i]);
		}

		ServiceInterfaceMapping tmpServiceInterfaceMappingArray[] = javaWSDLMapping
				.getServiceInterfaceMappings();

		for (int i = 0; i < tmpServiceInterfaceMappingArray.length; i++) {
			serviceInterfaceMappings
					.put(tmpServiceInterfaceMappingArray[i].getWSDLServiceName()
							.asQName(), tmpServiceInterfaceMappingArray[i]);
		}
	}

	/**
	 * Returns the map's live key set rather than a copy.
	 */
	public Set getSEIQNames() {
		return seiMappings.keySet();
	}

	/**
	 * Builds a new data layer on every call; nothing is cached.
	 */
	public ExtendedSEIDataLayer getExtendedSEIDataLayer(String seiClassName) {
		if (classNameSEIMappings.containsKey(seiClassName)) {
			ServiceEndpointInterfaceMapping seiMapping = (ServiceEndpointInterfaceMapping) classNameSEIMappings
					.get(seiClassName);
			return new ExtendedJAXRPCSEIDataLayer(findPortType(seiMapping),
					findBinding(seiMapping), seiMapping, typeRepos);
		}

		return null;
	}

	public SEIDataLayer getSEIDataLayer(QName seiQName) {
		if (seiMappings.containsKey(seiQName)) {
			ServiceEndpointInterfaceMapping seiMapping = (ServiceEndpointInterfaceMapping) seiMappings
					.get(seiQName);

			return new JAXRPCSEIDataLayer(findPortType(seiMapping),
					findBinding(seiMapping), seiMapping, typeRepos);
		}

		return null;
	}

	/**
	 * Null when there is no definition or the mapping names no binding.
	 */
	protected WSDLBinding findBinding(ServiceEndpointInterfaceMapping seiMapping) {
		if(definition != null) {
			QNameWrapper wsdlBindingQNameWrapper = seiMapping.getWsdlBinding();
			
			if(wsdlBindingQNameWrapper != null)
				return definition.findBinding(wsdlBindingQNameWrapper.asQName());
			
		}
		
		return null;
	}
	
	/**
	 * Null when there is no definition or the mapping names no port type.
	 */
	protected WSDLPortType findPortType(ServiceEndpointInterfaceMapping seiMapping) {
		if(definition != null) {  
			QNameWrapper wsdlPortTypeQNameWrapper = seiMapping.getWsdlPortType();
			
			if(wsdlPortTypeQNameWrapper != null)
				return definition.findPortType(wsdlPortTypeQNameWrapper.asQName());
		}
		
		return null;
	}
	
	/**
	 * Same lookup as the overload below, but also hands the web service reference to the data
	 * layer.
	 */
	public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
			QName serviceQName, WebServiceReference webServiceReference) {
		if (serviceInterfaceMappings.containsKey(serviceQName))
			return new JAXRPCServiceInterfaceDataLayer(
					(ServiceInterfaceMapping)serviceInterfaceMappings.get(serviceQName), webServiceReference);
		
		return null;
	}
	
	
	public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(
			QName serviceQName) {
		if (serviceInterfaceMappings.containsKey(serviceQName))
			return new JAXRPCServiceInterfaceDataLayer(
					(ServiceInterfaceMapping)serviceInterfaceMappings.get(serviceQName));
		
		return null;
	}

	public Set getServiceQNames() {
		return serviceInterfaceMappings.keySet();
	}
}
