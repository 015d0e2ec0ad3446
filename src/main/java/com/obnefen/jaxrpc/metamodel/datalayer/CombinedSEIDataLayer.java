/*
 * Pairs a WSDL-based and a JAXRPC-based SEI layer. The name, package and port type getters take
 * the JAXRPC value and fall back to WSDL only when it is null, while setInterface updates both. A
 * lookup by operation name combines the two layers' results, but iteration walks only the WSDL
 * operations and attaches JAXRPC data by name. An operation known only to the JAXRPC layer is
 * therefore found by getSEIOperationDataLayer but never yielded by getSEIOperationDataLayers.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Interface;

import java.util.Iterator;

import javax.xml.namespace.QName;

/** A composition of a SEIDataLayer made from WSDL and a SEIDataLayer made from JAXRPC informations.
 */
public class CombinedSEIDataLayer implements SEIDataLayer {
	
	//Members
	protected WSDLSEIDataLayer wsdlSEIDataLayer;
	/**
	 * Every method dereferences both layers, so the factory creates this object only when both
	 * exist.
	 */
	protected JAXRPCSEIDataLayer jaxrpcSEIDataLayer;
	
	/**
	 * @param wsdlSEIDataLayer
	 * @param jaxrpcSEIDataLayer
	 */
	public CombinedSEIDataLayer(WSDLSEIDataLayer wsdlSEIDataLayer, JAXRPCSEIDataLayer jaxrpcSEIDataLayer) {
		this.wsdlSEIDataLayer = wsdlSEIDataLayer;
		this.jaxrpcSEIDataLayer = jaxrpcSEIDataLayer;
	}
	
	/**
	 * @see SEIDataLayer.getSEIName()
	 */
	public String getSEIName() {
		// A non-null JAXRPC name wins even if the WSDL name differs.
		String seiName = this.jaxrpcSEIDataLayer.getSEIName();
		
		//Fall back to the WSDL name.
		if (seiName == null) {
			seiName = this.wsdlSEIDataLayer.getSEIName();
		}
		
		return seiName;
	}
	
	/**
	 * @see SEIDataLayer.getSEIPackage()
	 */
	public String getSEIPackage() {
		String seiPackage = this.jaxrpcSEIDataLayer.getSEIPackage();
		
		//Fall back to the WSDL package.
		if (seiPackage == null) {
			seiPackage = this.wsdlSEIDataLayer.getSEIPackage();
		}
		
		return seiPackage;
	}
	
	/**
	 * @see SEIDataLayer.getPortTypeQName()
	 */
	public QName getPortTypeQName() {
		// Same JAXRPC-first rule as the name and package.
		QName portTypeQName = this.jaxrpcSEIDataLayer.getPortTypeQName();
		if(portTypeQName==null) {
			portTypeQName = this.wsdlSEIDataLayer.getPortTypeQName();
		}
		return portTypeQName;
	}
	
	/**
	 * @see SEIDataLayer.setInterface(Interface)
	 */
	public void setInterface(Interface _interface) {
		// Both layers receive the same Interface, JAXRPC first.
		this.jaxrpcSEIDataLayer.setInterface(_interface);
		this.wsdlSEIDataLayer.setInterface(_interface);
	}

	/**
	 * @see SEIDataLayer.getSEIOperationDataLayer(String)
	 */
	public SEIOperationDataLayer getSEIOperationDataLayer(String name) {
		// Each cast requires the layer to return its own operation class; a null result passes
		// through.
		WSDLSEIOperationDataLayer wsdl = (WSDLSEIOperationDataLayer) this.wsdlSEIDataLayer
				.getSEIOperationDataLayer(name);
		JAXRPCSEIOperationDataLayer jaxrpc = (JAXRPCSEIOperationDataLayer) this.jaxrpcSEIDataLayer
				.getSEIOperationDataLayer(name);

		if (wsdl != null && jaxrpc != null) {
			return new CombinedSEIOperationDataLayer(wsdl, jaxrpc);
		}

		if (wsdl != null && jaxrpc == null) {
			return wsdl;
		}

		// If neither layer knows the name, the method falls through to null.
		if (wsdl == null && jaxrpc != null) {
			return jaxrpc;
		}

		// Otherwise
		return null;
	}

	/**
	 * @see SEIDataLayer.getSEIOperationDataLayers()
	 */
	public Iterator getSEIOperationDataLayers() {
		//Iterates the WSDL operations, combining each with its JAXRPC counterpart when present.
		return new CombinedSEIOperationIterator(this.wsdlSEIDataLayer, this.jaxrpcSEIDataLayer);
	}
	
	//Internal to CombinedSEIDataLayer
	class CombinedSEIOperationIterator implements Iterator {
		
		/**
		 * The iterator keeps its own references, so it does not depend on the outer instance's
		 * fields.
		 */
		protected WSDLSEIDataLayer wsdlSEIDataLayer;
		protected JAXRPCSEIDataLayer jaxrpcSEIDataLayer;
		protected Iterator wsdlIterator;
		
		public CombinedSEIOperationIterator(WSDLSEIDataLayer wsdlSEIDataLayer, JAXRPCSEIDataLayer jaxrpcSEIDataLayer) {
			this.wsdlSEIDataLayer = wsdlSEIDataLayer;
			this.jaxrpcSEIDataLayer = jaxrpcSEIDataLayer;
			
			// The WSDL iterator is taken once here, and hasNext depends on it alone.
			this.wsdlIterator = wsdlSEIDataLayer.getSEIOperationDataLayers();
		}
		
		public boolean hasNext() {
			return this.wsdlIterator.hasNext();
		}
		
		public Object next() {
			WSDLSEIOperationDataLayer wsdl = (WSDLSEIOperationDataLayer) this.wsdlIterator.next();
			// Operations are matched by name. Example: a WSDL operation with a JAXRPC entry of the
			// same name is returned as a CombinedSEIOperationDataLayer, and one without such an
			// entry is returned as the bare WSDL layer.
			JAXRPCSEIOperationDataLayer jaxrpc = (JAXRPCSEIOperationDataLayer) this.jaxrpcSEIDataLayer.getSEIOperationDataLayer(wsdl.getName());
			
			if(jaxrpc != null) {
				return new CombinedSEIOperationDataLayer(wsdl, jaxrpc);
			}else {
				return wsdl;
			}
		}
		
		public void remove() {}
	}
}
