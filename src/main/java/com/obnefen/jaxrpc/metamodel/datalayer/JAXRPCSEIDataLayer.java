/*
 * Presents one endpoint interface mapping as a set of operation data layers. init splits the
 * interface class name into a simple name and a package and caches the method mappings. Operations
 * are built either by matching a Java method name or by iterating over all method mappings in
 * array order. Each one is paired with the WSDL operation and binding operation named in its
 * mapping, and either is null when the port type or binding is null.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.ServiceEndpointInterfaceMapping;
import com.obnefen.eas.api.metamodel.ServiceEndpointMethodMapping;
import com.obnefen.jaxrpc.maps.TypeRepository;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBinding;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLBindingOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLOperation;
import com.obnefen.jaxrpc.metamodel.wsdl.WSDLPortType;
import com.obnefen.jaxrpc.wsdl.javatypes.Interface;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class JAXRPCSEIDataLayer implements SEIDataLayer {
	protected ServiceEndpointInterfaceMapping seiMapping;
	protected ServiceEndpointMethodMapping[] serviceEndpointMethodMappings;
	
	protected String seiName;
	protected String seiPackage;
	
	protected TypeRepository typeRepos;
	
	protected WSDLPortType portType;
	protected WSDLBinding binding;
	
	public JAXRPCSEIDataLayer(WSDLPortType portType, WSDLBinding binding, ServiceEndpointInterfaceMapping seiMapping, 
			TypeRepository typeRepos) {
		this.seiMapping = seiMapping;
		this.typeRepos = typeRepos;
		this.portType = portType;
		this.binding = binding;
		
		init();
	}
	
	protected void init() {
		serviceEndpointMethodMappings = seiMapping.getServiceEndpointMethodMappings();

		// determine sei name and package
		String seiValue = seiMapping.getServiceEndpointInterface();

		// E.g. "com.acme.StockQuote" gives name "StockQuote" and package "com.acme". A name with
		// no dot makes lastDot -1, and substring(0, -1) throws, so the name must be
		// package-qualified.
		int lastDot = seiValue.lastIndexOf(".");

		seiName = seiValue.substring(lastDot + 1);

		seiPackage = seiValue.substring(0, lastDot);
	}
	
	public String getSEIName() {
		return seiName;
	}
	
	public String getSEIPackage() {
		return seiPackage;
	}
	
	public QName getPortTypeQName() {
		return seiMapping.getWsdlPortType().asQName();
	}
	
	public void setInterface(Interface _interface) {
	}

	/**
	 * The first mapping whose Java method name equals name wins, so overloads resolve to the first
	 * one listed. Returns null when none match.
	 */
	public SEIOperationDataLayer getSEIOperationDataLayer(String name) {
		for (int i = 0; i < serviceEndpointMethodMappings.length; i++) {
			if (serviceEndpointMethodMappings[i].getJavaMethodName().equals(
					name)) {
				String wsdlOperation = serviceEndpointMethodMappings[i]
						.getWsdlOperation();
				
				return new JAXRPCSEIOperationDataLayer(
						findOperation(wsdlOperation), 
						findBindingOperation(wsdlOperation), 
						serviceEndpointMethodMappings[i], typeRepos);
			}
		}

		return null;
	}
	
	protected WSDLOperation findOperation(String operationName) {
		if(portType != null)
			return portType.findOperation(operationName);
		
		return null;
	}
	
	protected WSDLBindingOperation findBindingOperation(String operationName) {
		if(binding != null)
			return binding.findBindingOperation(operationName);
		
		return null;
	}

	public Iterator getSEIOperationDataLayers() {
		return new SEIOperationIterator(serviceEndpointMethodMappings);
	}

	/**
	 * Builds a new operation data layer on each next, walking the method mappings in array order.
	 */
	class SEIOperationIterator implements Iterator {
		protected ServiceEndpointMethodMapping[] seiMethodMappings;
		protected int count;

		public SEIOperationIterator(
				ServiceEndpointMethodMapping[] seiMethodMappings) {
			this.seiMethodMappings = seiMethodMappings;
			this.count = 0;
		}

		public boolean hasNext() {
			if (count < seiMethodMappings.length)
				return true;

			else
				return false;
		}

		/**
		 * The operation name comes from the outer array, while the mapping comes from
		 * seiMethodMappings; both are the same array when the iterator is created by
		 * getSEIOperationDataLayers. Check hasNext first, because calling next past the end
		 * indexes beyond the array.
		 */
		public Object next() {
            // retrieve the wsdl operation from the service endpoint method mappings
			String wsdlOperation = serviceEndpointMethodMappings[count]
                                                                   .getWsdlOperation();
			
			// then find the corresponding wsdl operation and binding operation
			
			JAXRPCSEIOperationDataLayer dl = new JAXRPCSEIOperationDataLayer(
					findOperation(wsdlOperation), 
					findBindingOperation(wsdlOperation), 
					seiMethodMappings[count],
					typeRepos);

			// Advanced only after the data layer is built, so count always points at the next
			// mapping to return.
			count++;

			return dl;
		}
		
		public void remove() {
			
		}
	}
}
