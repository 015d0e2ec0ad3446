/*
 * Merges what a WSDL-based factory and a JAXRPC-based factory know. The name queries return the
 * union of both factories' sets. Each layer lookup asks both factories and returns a Combined
 * wrapper when both answer, the single non-null layer when only one does, and null when neither
 * does. The casts on the delegates' results require each factory to return its own concrete layer
 * type.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.eas.api.metamodel.WebServiceReference;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/** A DataLayerFactory combining the data layers of a WSDL and a JAXRPC DataLayerFactory.
 */
public class CombinedDataLayerFactory extends DataLayerFactory {
	
	/**
	 * Every method dereferences both delegates, so neither may be null.
	 */
	protected WSDLDataLayerFactory wsdlDataLayerFactory;
	protected JAXRPCDataLayerFactory jaxrpcDataLayerFactory;
	
	public CombinedDataLayerFactory(WSDLDataLayerFactory wsdlDataLayerFactory, JAXRPCDataLayerFactory jaxrpcDataLayerFactory) {
		this.wsdlDataLayerFactory = wsdlDataLayerFactory;
		this.jaxrpcDataLayerFactory = jaxrpcDataLayerFactory;
	}
	
	/**
	 * @see DataLayerFactory.getSEIQNames()
	 */
	public Set getSEIQNames() {
		Set wsdlSet = this.wsdlDataLayerFactory.getSEIQNames();
		Set jaxrpcSet = this.jaxrpcDataLayerFactory.getSEIQNames();
		// A HashSet removes names known to both sides: WSDL {A, B} and JAXRPC {B, C} give {A, B,
		// C}, in no set order; QName equality compares namespace URI and local part.
		Set returnSet = new HashSet();
		returnSet.addAll(wsdlSet);
		returnSet.addAll(jaxrpcSet);
		
		return returnSet;
	}
	
	/**
	 * @see DataLayerFactory.getExtendedSEIDataLayer(String)
	 */
	public ExtendedSEIDataLayer getExtendedSEIDataLayer(String seiClassName) {
		// The cast fails with ClassCastException if a delegate returns a layer of another class; a
		// null result passes through the cast.
		ExtendedWSDLSEIDataLayer wsdlSEIDataLayer = (ExtendedWSDLSEIDataLayer)this.wsdlDataLayerFactory.getExtendedSEIDataLayer(seiClassName);
		ExtendedJAXRPCSEIDataLayer jaxrpcSEIDataLayer = (ExtendedJAXRPCSEIDataLayer)this.jaxrpcDataLayerFactory.getExtendedSEIDataLayer(seiClassName);
		
		// The WSDL layer is tested alone before falling back, so the last branch returns the
		// JAXRPC layer even when it is null as well.
		if (wsdlSEIDataLayer != null && jaxrpcSEIDataLayer != null) {
			return new ExtendedCombinedSEIDataLayer(wsdlSEIDataLayer, jaxrpcSEIDataLayer);
		} else if (wsdlSEIDataLayer != null) {
			return wsdlSEIDataLayer;
		} else {
			return jaxrpcSEIDataLayer;
		}
	}
	
	/**
	 * @see DataLayerFactory.getSEIDataLayer(QName)
	 */
	public SEIDataLayer getSEIDataLayer(QName seiQName) {
		WSDLSEIDataLayer wsdlSEIDataLayer = (WSDLSEIDataLayer)wsdlDataLayerFactory.getSEIDataLayer(seiQName);
		JAXRPCSEIDataLayer jaxrpcSEIDataLayer = (JAXRPCSEIDataLayer)jaxrpcDataLayerFactory.getSEIDataLayer(seiQName);
		
		// Uses the same choice rule as the other lookups, kept in one protected method so a
		// subclass can change how the pair is merged.
		return selectSEIDataLayer(wsdlSEIDataLayer, jaxrpcSEIDataLayer);
	}
	
	//Combines both layers when both exist, otherwise returns the one present.
	protected SEIDataLayer selectSEIDataLayer(WSDLSEIDataLayer wsdlSEIDataLayer, JAXRPCSEIDataLayer jaxrpcSEIDataLayer) {
		// Example: only the WSDL layer found gives that layer unwrapped; neither found gives null.
		if (wsdlSEIDataLayer != null && jaxrpcSEIDataLayer != null) {
			return new CombinedSEIDataLayer(wsdlSEIDataLayer, jaxrpcSEIDataLayer);
		} else if (wsdlSEIDataLayer != null) {
			return wsdlSEIDataLayer;
		} else {
			return jaxrpcSEIDataLayer;
		}
	}
	
	/**
	 * @see DataLayerFactory.getServiceInterfaceDataLayer(QName, WebServiceReference)
	 */
	public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(QName serviceQName, WebServiceReference webServiceRef) {
		// The web service reference is handed unchanged to both delegates; the result is chosen by
		// the same both, one or none rule.
		WSDLServiceInterfaceDataLayer wsdlServiceInterfaceDataLayer = (WSDLServiceInterfaceDataLayer)wsdlDataLayerFactory.getServiceInterfaceDataLayer(serviceQName, webServiceRef);
		JAXRPCServiceInterfaceDataLayer jaxrpcServiceInterfaceDataLayer = (JAXRPCServiceInterfaceDataLayer)jaxrpcDataLayerFactory.getServiceInterfaceDataLayer(serviceQName, webServiceRef);
		
		if (wsdlServiceInterfaceDataLayer != null && jaxrpcServiceInterfaceDataLayer != null) {
			return new CombinedServiceInterfaceDataLayer(wsdlServiceInterfaceDataLayer, jaxrpcServiceInterfaceDataLayer);
		} else if (wsdlServiceInterfaceDataLayer != null) {
			return wsdlServiceInterfaceDataLayer;
		} else {
			return jaxrpcServiceInterfaceDataLayer;
		}
	}
	
	/**
	 * @see DataLayerFactory.getServiceInterfaceDataLayer(QName)
	 */
	public ServiceInterfaceDataLayer getServiceInterfaceDataLayer(QName serviceQName) {
		// Same merge as the overload above, without a web service reference.
		WSDLServiceInterfaceDataLayer wsdlServiceInterfaceDataLayer = (WSDLServiceInterfaceDataLayer)wsdlDataLayerFactory.getServiceInterfaceDataLayer(serviceQName);
		JAXRPCServiceInterfaceDataLayer jaxrpcServiceInterfaceDataLayer = (JAXRPCServiceInterfaceDataLayer)jaxrpcDataLayerFactory.getServiceInterfaceDataLayer(serviceQName);
		
		if (wsdlServiceInterfaceDataLayer != null && jaxrpcServiceInterfaceDataLayer != null) {
			return new CombinedServiceInterfaceDataLayer(wsdlServiceInterfaceDataLayer, jaxrpcServiceInterfaceDataLayer);
		} else if (wsdlServiceInterfaceDataLayer != null) {
			return wsdlServiceInterfaceDataLayer;
		} else {
			return jaxrpcServiceInterfaceDataLayer;
		}
	}
	
	/**
	 * @see DataLayerFactory.getServiceQNames()
	 */
	public Set getServiceQNames() {
		// Same union as getSEIQNames, applied to service names.
		Set wsdlSet = this.wsdlDataLayerFactory.getServiceQNames();
		Set jaxrpcSet = this.jaxrpcDataLayerFactory.getServiceQNames();
		Set returnSet = new HashSet();
		returnSet.addAll(wsdlSet);
		returnSet.addAll(jaxrpcSet);
		
		return returnSet;
	}
}
