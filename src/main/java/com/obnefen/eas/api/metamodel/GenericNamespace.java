package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultGenericNamespace.
 */
public interface GenericNamespace extends Namespace {
}
