package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

/**
 * Merges one operation's WSDL and JAXRPC views. JAXRPC supplies the name, modes and header data,
 * while WSDL alone supplies the faults.
 */
public class CombinedSEIOperationDataLayer implements SEIOperationDataLayer {

	protected WSDLSEIOperationDataLayer wsdlSEIOperationDataLayer;
	protected JAXRPCSEIOperationDataLayer jaxrpcSEIOperationDataLayer;
	private Type returnType;

	public CombinedSEIOperationDataLayer(WSDLSEIOperationDataLayer wsdlSEIOperationDataLayer, JAXRPCSEIOperationDataLayer jaxrpcSEIOperationDataLayer) {
		this.wsdlSEIOperationDataLayer = wsdlSEIOperationDataLayer;
		this.jaxrpcSEIOperationDataLayer = jaxrpcSEIOperationDataLayer;		
		
		// Gives the JAXRPC layer its WSDL counterpart before the return types below are read.
		this.jaxrpcSEIOperationDataLayer.setWSDLSEIOperationDataLayer(wsdlSEIOperationDataLayer);
		
		Type wsdlType = wsdlSEIOperationDataLayer.getReturnType();
		Type jaxrpcType = jaxrpcSEIOperationDataLayer.getReturnType();

		//Use the WSDL type when both name the same class, otherwise the specified JAXRPC type.
		String jaxrpcClass = null;
		if(jaxrpcType!=null) {
			jaxrpcClass = jaxrpcType.asFullyQualifiedName();
		}

		String wsdlClass = null;
		if(wsdlType!=null) {
			wsdlClass = wsdlType.asFullyQualifiedName();
		}

		// Example: both sides name java.lang.String, so the WSDL Type instance is kept. If the
		// names differ, the JAXRPC type is used when it is specified, else the WSDL one. The
		// result is set here; setReturnType forwards to both layers and also replaces this
		// field.
		if(jaxrpcClass!=null && wsdlClass!=null && jaxrpcClass.equals(wsdlClass)) {
			this.returnType = wsdlType;
		} else if(jaxrpcSEIOperationDataLayer.isReturnTypeSpecified()) {
			this.returnType = jaxrpcType;
		} else {
			this.returnType = wsdlType;
		}
	}

	/**
	 * @see SEIOperationDataLayer.getName()
	 */
	public String getName() {
		// The name always comes from JAXRPC, even though the WSDL layer was matched by name.
		return this.jaxrpcSEIOperationDataLayer.getName();
	}

	/**
	 * @see SEIOperationDataLayer.getReturnType()
	 */
	public Type getReturnType() {
		return this.returnType;
	}
	
	/**
	 * @see SEIOperationDataLayer.getReturnMessageQName()
	 */
	public QName getReturnMessageQName() {
		// The return message follows isReturnTypeSpecified, while the return part name and element
		// follow isParametersSpecified.
		if (jaxrpcSEIOperationDataLayer.isReturnTypeSpecified()) {
			return jaxrpcSEIOperationDataLayer.getReturnMessageQName();
		}
		return wsdlSEIOperationDataLayer.getReturnMessageQName();
	}
	
	/**
	 * @see SEIOperationDataLayer.getParameters()
	 */
	public Iterator getParameters() {
		return new ParameterIterator();
	}

	private class ParameterIterator implements Iterator {
		private Iterator wsdlIterator;
		private Iterator jaxrpcIterator;

		public ParameterIterator() {
			this.wsdlIterator = wsdlSEIOperationDataLayer.getParameters();
			this.jaxrpcIterator = jaxrpcSEIOperationDataLayer.getParameters();
		}
		
		/**
		 * The parameter count comes from the JAXRPC list when JAXRPC specifies parameters,
		 * otherwise from the WSDL list.
		 */
		public boolean hasNext() {
			if (jaxrpcSEIOperationDataLayer.isParametersSpecified()) {
				return jaxrpcIterator.hasNext();
			} else {
				return wsdlIterator.hasNext();
			}
		}

		private class CombinedParameterInfo implements ParameterInfo {
			ParameterInfo wsdlInfo;
			ParameterInfo jaxrpcInfo;
			
			CombinedParameterInfo(ParameterInfo wsdlInfo, ParameterInfo jaxrpcInfo) {
				this.wsdlInfo = wsdlInfo;
				this.jaxrpcInfo = jaxrpcInfo;
			}
			public QName getElement() {
				//Prefer the WSDL element when present.
				if(wsdlInfo!=null) {
					// The WSDL element wins only when there is a WSDL info and it has an element.
					// Otherwise the JAXRPC element is used.
					QName qNameWSDL = wsdlInfo.getElement();
					if(qNameWSDL!=null) {
						return qNameWSDL;
					}
				}
				return jaxrpcInfo.getElement();
			}
			
			public QName getHeaderMessageQName(){
				return jaxrpcInfo.getHeaderMessageQName();
			}
			
			public String getHeaderPartName(){
				return jaxrpcInfo.getHeaderPartName();
			}
			
			public String getName() {
				return jaxrpcInfo.getName();
			}
			public ParameterMode getParameterMode() {
				return jaxrpcInfo.getParameterMode();
			}
			/**
			 * Reads wsdlInfo without a null check. Example: both sides name int, so the WSDL Type
			 * is returned. If the names differ, or either side is null, the JAXRPC type is
			 * returned, which may be null.
			 */
			public Type getType() {
				//Use the WSDL type when both name the same class, otherwise the JAXRPC type.
				Type wsdlType = wsdlInfo.getType();
				Type jaxrpcType = jaxrpcInfo.getType();

				String wsdlClass = null;
				if(wsdlType!=null) {
					wsdlClass = wsdlType.asFullyQualifiedName();
				}

				String jaxrpcClass = null;
				if(jaxrpcType!=null) {
					jaxrpcClass = jaxrpcType.asFullyQualifiedName();
				}
				
				if(jaxrpcClass!=null && wsdlClass!=null && jaxrpcClass.equals(wsdlClass)) {
					return wsdlType;
				} else {
					return jaxrpcType;
				}
			}
			public boolean isHeader() {
				return jaxrpcInfo.isHeader();
			}
			/**
			 * Setters ignore their values, so a combined parameter is read-only.
			 */
			public void setElement(QName element) {}
			public void setHeader(boolean isHeader) {}

			public void setHeaderMessageQName(QName headerMessageQName) {}
			public void setHeaderPartName(String headerPartName) {}
				
			public void setName(String name) {}
			public void setParameterMode(ParameterMode parameterMode) {}
			public void setType(Type type) {}
		}
		
		public Object next() {
			// The WSDL iterator always advances; the JAXRPC one only when JAXRPC specifies
			// parameters, in which case the WSDL side must hold at least as many entries, or next
			// throws NoSuchElementException.
			ParameterInfo wsdlInfo = (ParameterInfo) wsdlIterator.next();
			
			if (jaxrpcSEIOperationDataLayer.isParametersSpecified()) {
				return new CombinedParameterInfo(wsdlInfo, (ParameterInfo) jaxrpcIterator.next());
			} else {
				return wsdlInfo;
			}
		}

		public void remove() {
		}
	}
	
	/**
	 * @see SEIOperationDataLayer.getFaults()
	 */
	public Iterator getFaults() {
		// Faults come from WSDL only.
		return this.wsdlSEIOperationDataLayer.getFaults();
	}
	
	/**
	 * @see SEIOperationDataLayer.hasFaults()
	 */
	public boolean hasFaults() {
		return this.wsdlSEIOperationDataLayer.hasFaults();
	}

	/**
	 * @see SEIOperationDataLayer.setReturnType(Type)
	 */
	public void setReturnType(Type returnType) {
		this.jaxrpcSEIOperationDataLayer.setReturnType(returnType);
		this.wsdlSEIOperationDataLayer.setReturnType(returnType);
		this.returnType = returnType;
	}

	/**
	 * @see SEIOperationDataLayer.getReturnPartName()
	 */
	public String getReturnPartName() {
		// Chosen by the parameters flag, not the return-type flag used for the return message.
		if (jaxrpcSEIOperationDataLayer.isParametersSpecified()) {
			return jaxrpcSEIOperationDataLayer.getReturnPartName();
		} else {
			return wsdlSEIOperationDataLayer.getReturnPartName();
		}
	}
	
	/**
	 * @see SEIOperationDataLayer.getReturnPartElement()
	 */
	public QName getReturnPartElement() {
		if (jaxrpcSEIOperationDataLayer.isParametersSpecified()) {
			return jaxrpcSEIOperationDataLayer.getReturnPartElement();
		} else {
			return wsdlSEIOperationDataLayer.getReturnPartElement();
		}
	}
}
