package com.obnefen.eas.api.metamodel;

/**
 * Model interface of DefaultSharedRenderParameter.
 */
public interface SharedRenderParameter extends ModelElement {
}
