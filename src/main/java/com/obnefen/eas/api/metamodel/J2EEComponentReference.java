package com.obnefen.eas.api.metamodel;

/**
 * Model interface of AbstractJ2EEComponentReference.
 */
public interface J2EEComponentReference extends ModelElement {
}
