/*
 * Maps one Java type to an XML root type held as a QNameWrapper, with a qname scope string and
 * variable mappings that are added one at a time.
 */
package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultJavaXMLTypeMapping.
 */
public interface JavaXMLTypeMapping extends XMLNamespaceAwareNamespace {
	void addVariableMapping(VariableMapping variableMapping);
	String getJavaType();
	String getQNameScope();
	QNameWrapper getRootTypeQName();
	VariableMapping[] getVariableMappings();
	void setJavaType(String javaType);
	void setQNameScope(String qnameScope);
	void setRootTypeQName(QNameWrapper rootTypeQName);
}
