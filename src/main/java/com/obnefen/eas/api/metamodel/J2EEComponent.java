/*
 * Gives a component a J2EEContainer through one setter and one getter, on top of the
 * XML-namespace-aware Namespace contract.
 */
package com.obnefen.eas.api.metamodel;

import com.obnefen.eas.api.container.J2EEContainer;

/**
 * Model interface of AbstractJ2EEComponent.
 */
public interface J2EEComponent extends XMLNamespaceAwareNamespace {
	void setJ2EEContainer(J2EEContainer container);
	J2EEContainer getJ2EEContainer();
}
