package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultPortName.
 */
public interface PortName extends XMLNamespaceAwareNamespace {
}
