/*
 * Holds a mapping between a Java variable name, a data member and an XML element or attribute name
 * as plain string properties on a namespace-aware model node. It takes part in a metamodel visitor
 * walk through accept.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MetaModelVisitor;
import com.obnefen.eas.api.metamodel.VariableMapping;

public class DefaultVariableMapping extends AbstractXMLNamespaceAwareNamespace
		implements VariableMapping {

	/**
	 * All four names start as null and are stored exactly as given, since the setters do no
	 * checks.
	 */
	private String javaVariableName;
	private String dataMember;
	private String xmlElementName;
	private String xmlAttributeName;

	public DefaultVariableMapping() {
	}

	/**
	 * The visitor sees this mapping before visitChildren runs, so the mapping comes ahead of
	 * whatever visitChildren walks.
	 */
	public void accept(MetaModelVisitor visitor) {
		visitor.visit(this);
		visitChildren(visitor);
	}

	public void setJavaVariableName(String javaVariableName) {
		this.javaVariableName = javaVariableName;
	}

	public String getJavaVariableName() {
		return this.javaVariableName;
	}

	public void setDataMember(String dataMember) {
		this.dataMember = dataMember;
	}

	public String getDataMember() {
		return this.dataMember;
	}

	public void setXMLElementName(String xmlElementName) {
		this.xmlElementName = xmlElementName;
	}

	public String getXMLElementName() {
		return this.xmlElementName;
	}

	public void setXMLAttributeName(String xmlAttributeName) {
		this.xmlAttributeName = xmlAttributeName;
	}

	public String getXMLAttributeName() {
		return this.xmlAttributeName;
	}
}
