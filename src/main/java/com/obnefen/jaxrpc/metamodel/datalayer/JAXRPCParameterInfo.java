/*
 * Mutable description of one operation parameter: its name, Java type, JAX-RPC parameter mode and
 * schema element QName. For a parameter carried in a SOAP header, it also holds the header message
 * and part. The setters store values that the getters return unchanged.
 */
package com.obnefen.jaxrpc.metamodel.datalayer;

import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

public class JAXRPCParameterInfo implements ParameterInfo {
	protected String name;
	protected Type type;
	protected ParameterMode parameterMode;
	protected QName element;
	/**
	 * False by default; headerMessageQName and headerPartName apply only once setHeader(true) is
	 * called.
	 */
	protected boolean isHeader;
	protected QName headerMessageQName;
	protected String headerPartName;
	
	public JAXRPCParameterInfo() {
		this.isHeader = false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParameterMode getParameterMode() {
		return parameterMode;
	}

	public void setParameterMode(ParameterMode parameterMode) {
		this.parameterMode = parameterMode;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	public void setElement(QName element) {
		this.element = element;
	}
	public QName getElement() {
		return this.element;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public QName getHeaderMessageQName() {
		return headerMessageQName;
	}

	public void setHeaderMessageQName(QName headerMessageQName) {
		this.headerMessageQName = headerMessageQName;
	}

	public String getHeaderPartName() {
		return headerPartName;
	}

	public void setHeaderPartName(String headerPartName) {
		this.headerPartName = headerPartName;
	}
}
