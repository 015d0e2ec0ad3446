/*
 * Describes one parameter of a web service call: its name, XML type, optional Java class,
 * parameter mode and optional element QName. The three constructors build on each other, and only
 * the six-argument form marks the parameter as a SOAP header, storing the header message QName and
 * part name with it.
 */
package com.obnefen.jaxrpc.client;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

public class WSCallParameter {

	/**
	 * Starts false and becomes true only through the header constructor or the package-private
	 * setHeader; the encoding iterators use it to split header parameters from body parameters.
	 */
	private boolean isHeader = false;

	private QName headerMessageQName;
	private String headerPartName;

	protected String paramName;
	protected QName xmlType;
	protected Class javaType;
	protected ParameterMode parameterMode;
	/**
	 * Element QName used instead of the parameter name and XML type when the operation is document
	 * style rather than rpc.
	 */
	protected QName element;

	public WSCallParameter(String paramName, QName xmlType, ParameterMode parameterMode) {
		setParamName(paramName);
		setXmlType(xmlType);
		setParameterMode(parameterMode);
	}

	public WSCallParameter(String paramName, QName xmlType, Class javaType, ParameterMode parameterMode) {
		this(paramName, xmlType, parameterMode);
		setJavaType(javaType);
	}

	public WSCallParameter(String paramName, QName xmlType, Class javaType, ParameterMode parameterMode,
			QName headerMessageQName, String headerPartName) {
		this(paramName, xmlType, javaType, parameterMode);
		this.isHeader = true;
		this.headerMessageQName = headerMessageQName;
		this.headerPartName = headerPartName;
	}

	public boolean isHeader() {
		return this.isHeader;
	}

	/**
	 * Package-private, so only classes in this package can change the header flag after
	 * construction.
	 */
	void setHeader(boolean isHeader) {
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

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return this.paramName;
	}

	public void setXmlType(QName xmlType) {
		this.xmlType = xmlType;
	}

	public QName getXmlType() {
		return xmlType;
	}

	public void setJavaType(Class javaType) {
		this.javaType = javaType;
	}

	public Class getJavaType() {
		return javaType;
	}

	public void setParameterMode(ParameterMode parameterMode) {
		this.parameterMode = parameterMode;
	}

	public ParameterMode getParameterMode() {
		return this.parameterMode;
	}

	public void setElement(QName element) {
		this.element = element;
	}

	public QName getElement() {
		return element;
	}
}
