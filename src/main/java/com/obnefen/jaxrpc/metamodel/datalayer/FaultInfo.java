/*
 * Mutable holder for one operation fault: its Java type and fault message QName. When the fault
 * travels as a SOAP header fault, it also holds the header message and part that locate it. Values
 * are set through the setters and returned as stored.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;

public class FaultInfo {
	protected Type faultType;
	
	/**
	 * Starts false; the header message and part fields matter only after setHeaderFault(true).
	 */
	protected boolean isHeaderFault;
	protected QName headerFaultMessageQName;
	protected String headerFaultPartName;
	
	protected QName faultMessageQName;
	
	public FaultInfo() {
		this.isHeaderFault = false;
	}
	
	public Type getFaultType() {
		return faultType;
	}
	public void setFaultType(Type faultType) {
		this.faultType = faultType;
	}
	
	public QName getHeaderFaultMessageQName() {
		return headerFaultMessageQName;
	}
	public void setHeaderFaultMessageQName(QName headerMessageQName) {
		this.headerFaultMessageQName = headerMessageQName;
	}
	public String getHeaderFaultPartName() {
		return headerFaultPartName;
	}
	public void setHeaderFaultPartName(String headerPartName) {
		this.headerFaultPartName = headerPartName;
	}
	/**
	 * Reads the flag written by setHeaderFault.
	 */
	public boolean isFaultHeader() {
		return isHeaderFault;
	}
	public void setHeaderFault(boolean isHeaderFault) {
		this.isHeaderFault = isHeaderFault;
	}
	
	public QName getFaultMessageQName() {
		return faultMessageQName;
	}
	
	public void setFaultMessageQName(QName name) {
		this.faultMessageQName = name;
	}
}
