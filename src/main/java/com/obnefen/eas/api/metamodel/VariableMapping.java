/*
 * Maps a Java variable name to an XML element name and an XML attribute name, with a data member
 * string.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultVariableMapping.
 */
public interface VariableMapping extends XMLNamespaceAwareNamespace {
	void setJavaVariableName(String javaVariableName);
	String getJavaVariableName();
	void setDataMember(String dataMember);
	String getDataMember();
	void setXMLElementName(String xmlElementName);
	String getXMLElementName();
	void setXMLAttributeName(String xmlAttributeName);
	String getXMLAttributeName();
}
