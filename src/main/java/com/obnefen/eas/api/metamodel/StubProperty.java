package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultStubProperty.
 */
public interface StubProperty extends XMLNamespaceAwareNamespace {
	void setValue(String value);
	String getValue();
}
